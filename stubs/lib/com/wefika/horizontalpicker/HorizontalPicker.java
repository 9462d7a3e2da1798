// Stands in for com.wefika:horizontal-picker's HorizontalPicker: a row of values with the selected one in the middle; a tap on it clicks it, a tap on a side item or a swipe selects.
package com.wefika.horizontalpicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalPicker extends View {
	public interface OnItemSelected {
		void onItemSelected(int index);
	}

	public interface OnItemClicked {
		void onItemClicked(int index);
	}

	private CharSequence[] values = new CharSequence[0];
	private int selectedItem;
	private OnItemSelected onItemSelected;
	private OnItemClicked onItemClicked;
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private float downX;

	public HorizontalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only textSize, textColor and app:values are read; the library's other attributes, such
		// as sideItems and dividerSize, have no effect here.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor});
		paint.setTextSize(a.getDimension(0, 18 * getResources().getDisplayMetrics().scaledDensity));
		ColorStateList color = a.getColorStateList(1);
		a.recycle();
		paint.setColor(color != null ? color.getDefaultColor() : Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// app:values, read by name so no R of the app is needed
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
			if ("values".equals(attrs.getAttributeName(i)) && attrs.getAttributeResourceValue(i, 0) != 0)
				values = getResources().getTextArray(attrs.getAttributeResourceValue(i, 0));
	}

	public CharSequence[] getValues() {
		return values;
	}

	public void setValues(CharSequence[] values) {
		this.values = values;
		requestLayout();
		invalidate();
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int index) {
		selectedItem = index;
		invalidate();
	}

	public void setOnItemSelectedListener(OnItemSelected listener) {
		onItemSelected = listener;
	}

	public void setOnItemClickedListener(OnItemClicked listener) {
		onItemClicked = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (paint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float itemWidth = getWidth() / 3f;
		float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
		int color = paint.getColor();
		// Draws exactly one neighbour on each side of the selection; the library shows a
		// configurable number of side items.
		for (int side = -1; side <= 1; side++) {
			int i = selectedItem + side;
			if (i < 0 || i >= values.length) continue;
			paint.setAlpha(side == 0 ? 255 : 110);
			canvas.drawText(TextUtils.ellipsize(values[i], paint, itemWidth, TextUtils.TruncateAt.END).toString(), itemWidth * (side + 1.5f), y, paint);
		}
		paint.setColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || values.length == 0) return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
		if (event.getAction() != MotionEvent.ACTION_UP) return true;
		float itemWidth = getWidth() / 3f, dx = event.getX() - downX;
		// a swipe moves by the items it crossed; a tap picks the item under the finger
		int index = Math.abs(dx) > itemWidth / 2 ? selectedItem - Math.round(dx / itemWidth) : selectedItem + (int) (event.getX() / itemWidth) - 1;
		// The selection jumps straight to the new item when the finger lifts, without the
		// library's fling or scroll animation.
		index = Math.max(0, Math.min(values.length - 1, index));
		performClick();
		if (index == selectedItem && Math.abs(dx) <= itemWidth / 2) {
			if (onItemClicked != null) onItemClicked.onItemClicked(index);
		} else if (index != selectedItem) {
			setSelectedItem(index);
			if (onItemSelected != null) onItemSelected.onItemSelected(index);
		}
		return true;
	}
}
