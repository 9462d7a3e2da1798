// Stands in for support-v4's ContextCompat: the Context calls of API 23+.
package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class ContextCompat {
	/**
	 * Unlike support-v4, which falls back below API 23, this always calls Context.getColor.
	 */
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static ColorStateList getColorStateList(Context context, int id) {
		return context.getColorStateList(id);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
