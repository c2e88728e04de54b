/*
 * A touch-drawing view. Touch-down starts a new path and records the current color at the same
 * index in a parallel list; moves extend that path, and UP or CANCEL ends it and fires the
 * callback. onDraw repaints every stored path with its own color, so a color change affects only
 * later strokes, and clear empties both lists.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * PenOverlay's drawing layer: each stroke is drawn in the color current when it began, and the
 * callback hears when a stroke ends.
 */
public class AndroidMirrorPaintView extends View {

    public interface DrawCallback {
        void onPaintFinished();
    }

    /**
     * paths and colors always stay the same length, because they are added to and cleared
     * together; onDraw pairs them by index.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path currentPath;
    private int color = 0xFFFF0000;
    private DrawCallback drawCallback;

    public AndroidMirrorPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 4 dp, e.g. 12 px on a density-3 screen.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void clear() {
        paths.clear();
        colors.clear();
        currentPath = null;
        invalidate();
    }

    public void setDrawCallBack(DrawCallback callback) {
        this.drawCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The path is stored at touch-down, so the stroke shows while it is still being
                // drawn.
                currentPath = new Path();
                currentPath.moveTo(x, y);
                paths.add(currentPath);
                colors.add(color);
                break;
            case MotionEvent.ACTION_MOVE:
                // Null when a move comes without a down, e.g. after clear in mid-stroke; such
                // moves are ignored.
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    // Clearing currentPath makes a second UP or a CANCEL a no-op, so the callback
                    // fires once per stroke.
                    currentPath = null;
                    if (drawCallback != null) {
                        drawCallback.onPaintFinished();
                    }
                }
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the MOVE and UP events keep coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawPath(paths.get(i), paint);
        }
    }
}
