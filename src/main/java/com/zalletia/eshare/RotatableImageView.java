/*
 * Draws the bitmap through one image matrix made of two parts. baseMatrix turns the bitmap by the
 * current rotation and fits it centred into the view. zoomMatrix holds the pan and zoom on top of
 * that. fit rebuilds the base part whenever the bitmap, the rotation or the layout changes, and
 * apply multiplies base then zoom into the matrix the view draws with. Until layout gives the view
 * a size, fit leaves the base part as identity.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image fitted into the view, that can be turned in quarter turns, zoomed and moved. The scale is
 * the zoom over the fitted size, which getImageWidth and getImageHeight give.
 */
public class RotatableImageView extends ImageView {
    private Bitmap bitmap;
    private int rotation;
    /** Fits the turned image into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The zoom and move on top of the fit. */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Reused by every getScale call, so no array is allocated per call.
     */
    private final float[] values = new float[9];

    public RotatableImageView(Context context) {
        super(context);
        // With the MATRIX scale type the view draws with the matrix given to setImageMatrix; other
        // scale types ignore it.
        setScaleType(ScaleType.MATRIX);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // A new bitmap starts unturned and unzoomed before fit builds its base matrix.
        rotation = 0;
        zoomMatrix.reset();
        fit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size may have changed, so the fit is rebuilt while the zoom and pan are kept.
        fit();
    }

    /**
     * Turns the image by degrees (a multiple of 90) and fits it again.
     */
    public void rotate(int degrees) {
        // Stays in 0..359 for positive turns, e.g. 270 + 90 gives 0. A negative turn can leave a
        // negative value, which setRotate treats as the same angle.
        rotation = (rotation + degrees) % 360;
        // The old pan and zoom were set up for the old orientation, so they are dropped.
        zoomMatrix.reset();
        fit();
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        // Scales in zoomMatrix multiply, so the step is a ratio: at scale 2, asking for 3 posts
        // 1.5 around the given point.
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, centerX, centerY);
        apply();
    }

    public void translate(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        apply();
    }

    /**
     * Centres the image where it is smaller than the view, and closes gaps at the edges where it is
     * larger.
     */
    public void center(boolean horizontal, boolean vertical) {
        RectF rect = displayRect();
        if (rect == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        if (horizontal) {
            dx = offset(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            dy = offset(rect.top, rect.bottom, getHeight());
        }
        // The shift goes into zoomMatrix, so it survives later fits caused by layout.
        translate(dx, dy);
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        // Only scales and translations are posted to zoomMatrix, so MSCALE_X is the zoom factor.
        // It is 1 right after a reset.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Where the image's top-left corner is, as fractions of the view's width and height.
     */
    public float[] getTopLeftRatios() {
        RectF rect = displayRect();
        if (rect == null || getWidth() == 0 || getHeight() == 0) {
            return new float[]{0, 0};
        }
        // displayRect includes pan and zoom, so the ratios can be negative or above 1 when the
        // image is dragged past the view's edges.
        return new float[]{rect.left / getWidth(), rect.top / getHeight()};
    }

    public float getImageWidth() {
        // The fitted size ignores zoomMatrix; multiply by getScale to get the size on screen.
        RectF rect = fittedRect();
        return rect == null ? 0 : rect.width();
    }

    public float getImageHeight() {
        RectF rect = fittedRect();
        return rect == null ? 0 : rect.height();
    }

    private static float offset(float start, float end, int size) {
        // Example with a view 1000 wide. An image spanning 100..700 is smaller than the view and
        // moves by (1000-600)/2-100 = 100, to 200..800. An image spanning 50..1250 gets -50 to
        // close the left gap. One spanning -400..800 gets 200 to close the right gap.
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF fittedRect() {
        if (bitmap == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // baseMatrix includes the rotation, so a quarter turn swaps width and height.
        baseMatrix.mapRect(rect);
        return rect;
    }

    private RectF displayRect() {
        RectF rect = fittedRect();
        if (rect != null) {
            zoomMatrix.mapRect(rect);
        }
        return rect;
    }

    private void fit() {
        // Reset first, so a missing bitmap or a zero-sized view leaves identity, and apply still
        // runs.
        baseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            baseMatrix.setRotate(rotation);
            // Rotating about the origin moves the bounds into negative space. For example, a
            // 100x50 bitmap turned 90 maps to -50..0 by 0..100, and the translate below moves its
            // top-left back to 0,0.
            baseMatrix.mapRect(src);
            baseMatrix.postTranslate(-src.left, -src.top);
            Matrix scale = new Matrix();
            // CENTER keeps the aspect ratio and centres the image. For example, that 50x100 shape
            // in a 1000x500 view scales by 5 to 250x500 and is offset (1000-250)/2 = 375.
            scale.setRectToRect(new RectF(0, 0, src.width(), src.height()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            baseMatrix.postConcat(scale);
        }
        apply();
    }

    private void apply() {
        Matrix matrix = new Matrix(baseMatrix);
        // Base is applied first, then zoom, so pan and zoom act in view pixels after the fit.
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }
}
