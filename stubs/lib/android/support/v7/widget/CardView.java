// Stands in for cardview-v7's CardView: a FrameLayout on a rounded background of the card colour.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
	private final GradientDrawable background = new GradientDrawable();

	public CardView(Context context) {
		this(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(background);
	}

	public void setRadius(float radius) {
		background.setCornerRadius(radius);
	}

	public void setCardBackgroundColor(int color) {
		background.setColor(color);
	}

	public void setCardElevation(float elevation) {
		setElevation(elevation);
	}

	/**
	 * An empty body: cardview-v7 keeps this value, but here it is dropped.
	 */
	public void setMaxCardElevation(float elevation) {
	}
}
