/*
 * Paints the whole source through a clamped bitmap shader as a rounded rectangle on a new
 * transparent bitmap of the same size. The source is then recycled.
 */
package com.cylevel.enhance.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners (radius a tenth of the shorter side).
 */
public class RoundedCornersTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		// A 400x250 image gets corners of radius 25.
		float radius = Math.min(source.getWidth(), source.getHeight()) / 10f;
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// Picasso keys cached results by this string, so it must differ from other
		// transformations' keys.
		return "rounded_corners";
	}
}
