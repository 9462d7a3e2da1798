/*
 * Draws a hue sweep with a white-to-transparent radial fade over it, both built for the current
 * size in onSizeChanged, so the centre is white and the rim fully saturated. Touches inside the
 * radius move a ring marker and redraw. Lifting a finger inside the radius reports the colour
 * under it through the listener.
 */
package com.cylevel.enhance.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue goes round the circle and saturation grows from white at the centre.
 * Lifting a finger on the wheel reports the colour under it.
 */
public class ColorPicker extends View {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorSelectedListener listener;
	/**
	 * Negative means nothing has been touched yet, and onDraw then draws no marker.
	 */
	private float markerX = -1, markerY = -1;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(4);
		markerPaint.setColor(Color.BLACK);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// There are seven stops at 0, 60 and so on up to 360 degrees. The last repeats red so the
		// sweep closes without a seam.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		}
		huePaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
		// RadialGradient refuses a radius of zero or less, and the radius is zero while the view
		// has no size.
		whitePaint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(1f, radius()), Color.WHITE,
				Color.TRANSPARENT, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), huePaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), whitePaint);
		if (markerX >= 0) {
			canvas.drawCircle(markerX, markerY, 12, markerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		float distance = (float) Math.hypot(dx, dy);
		// Touches outside the wheel are consumed but leave the marker alone, so a lift there
		// reports nothing.
		if (distance > radius()) {
			return true;
		}
		markerX = event.getX();
		markerY = event.getY();
		invalidate();
		// Only the lift reports a colour. Down and move events just move the marker.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			listener.onColorSelected(colorAt(dx, dy, distance));
		}
		return true;
	}

	/** The colour at an offset from the centre: its angle gives the hue, its distance the saturation. */
	private int colorAt(float dx, float dy, float distance) {
		// atan2 gives -180 to 180 degrees, with y growing downward. A touch straight above the
		// centre (dx 0, dy -r) gives -90, which wraps to hue 270, with saturation 1.
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (hue < 0) hue += 360f;
		return Color.HSVToColor(new float[] { hue, Math.min(1f, distance / radius()), 1f });
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}
}
