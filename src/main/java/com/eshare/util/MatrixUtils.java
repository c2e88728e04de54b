/*
 * Builds a transform that scales a bitmap by one factor on both axes and then centres it.
 */
package com.eshare.util;

import android.graphics.Matrix;

/** Matrices for showing a bitmap in a view. */
public class MatrixUtils {

	/** Scales a bitmap to fit the view, keeping its aspect ratio, and centres it. */
	public static Matrix createScaleMatrix(int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight) {
		Matrix matrix = new Matrix();
		// Any zero or negative size returns the identity matrix.
		if (viewWidth <= 0 || viewHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0) {
			return matrix;
		}
		// For a 1000x500 view and a 400x400 bitmap, the scale is 1.25, the image becomes 500x500
		// and the offset is (250, 0).
		float scale = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, (viewHeight - bitmapHeight * scale) / 2f);
		return matrix;
	}
}
