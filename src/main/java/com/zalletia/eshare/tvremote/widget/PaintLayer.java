/*
 * Keeps a list of strokes that draw(MotionEvent) grows from touch events and onDraw paints in
 * order, later strokes over earlier ones. Each stroke gets its own Paint made at its down event,
 * so setColor changes only strokes started afterwards; clear empties both lists.
 */
package com.zalletia.eshare.tvremote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The mirror screens' own drawing layer: strokes drawn with the pen, each in its colour. */
public class PaintLayer extends View {

	/**
	 * paths and paints are parallel: index i of each is one stroke, so they are always added to
	 * and cleared together.
	 */
	private final List<Path> paths = new ArrayList<Path>();
	private final List<Paint> paints = new ArrayList<Paint>();

	private int color = Color.RED;

	public PaintLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** A down starts a stroke, moves extend it. */
	public void draw(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			// The 6 is in dp; at density 2 the stroke is 12 pixels wide.
			paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
			Path path = new Path();
			path.moveTo(event.getX(), event.getY());
			paths.add(path);
			paints.add(paint);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
			paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
		}
		invalidate();
	}

	public void clear() {
		paths.clear();
		paints.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < paths.size(); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
	}
}
