/*
 * Edits the view's image matrix from touch. Every event goes to a ScaleGestureDetector first,
 * whose onScale scales the current matrix. One-finger moves translate the matrix while no scale is
 * under way. lastX and lastY carry the previous pointer position from one event to the next.
 */
package com.zalletia.eshare.tvremote.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose matrix the owner sets (setImageMatrix); two fingers zoom it around their
 * focus and one finger drags it.
 */
public class TouchImageView extends ImageView {

	private final ScaleGestureDetector scaleDetector;

	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw with the image matrix as set, which is the matrix
		// the zoom and drag edit.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the focus keeps that point fixed: a factor of 1.25 at (100, 100)
				// moves a point at (200, 100) to (225, 100).
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A second finger or a scale in progress stops panning, but the position is still
				// updated below so the drag resumes without a jump.
				if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
					Matrix matrix = new Matrix(getImageMatrix());
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(matrix);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The drag goes on from the finger that stays down.
				int kept = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(kept);
				lastY = event.getY(kept);
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
