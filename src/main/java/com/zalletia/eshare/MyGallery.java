/*
 * Extends Gallery so the selected RotatableImageView can be pinch-zoomed and panned, while still
 * paging between items. onTouch measures two-finger distance and zooms relative to the scale taken
 * at touch-down. onScroll pans a zoomed image until an edge is reached and then lets the Gallery
 * page. onFling turns a swipe into a single D-pad step. Every change is reported to
 * ScaleOrTranslateListener by posting to an internal Handler, so the callbacks arrive through the
 * message queue. On finger-up the image is re-centred.
 */
package com.zalletia.eshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zalletia.escreen.debug.Logger;
import com.eshare.util.ClickGuard;

@SuppressLint("HandlerLeak")
public class MyGallery extends Gallery implements View.OnTouchListener {
	/**
	 * Zero means no baseline yet for the current gesture; reset on each ACTION_DOWN.
	 */
	private float lastPinchDistance;

	private ScaleOrTranslateListener scaleListener;
	/**
	 * Refreshed from getSelectedView before any message that reads it is sent, so the handler sees
	 * the current item.
	 */
	private RotatableImageView zoomView;
	/**
	 * Scale at touch-down; every pinch ratio multiplies this value, not the previous zoom step.
	 */
	private float baseScale;
	/**
	 * 滑动时置为 true
	 */
	public Boolean isScrolling = false;
	public Boolean isScaling = false;

	public MyGallery(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
	}

	private boolean isRightward(MotionEvent e1, MotionEvent e2) {

		return (e2.getX() > e1.getX());
	}

	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return scaleListener;
	}

	public interface ScaleOrTranslateListener {
		/**
		 * 缩放时回调
		 * 
		 * @param scale
		 * @param leftRatio
		 * @param topRatio
		 */
		public void onScale(float scale, float leftRatio, float topRatio);
		
		public void onScalingChanged(Boolean scaling);

		/**
		 * 移动时回调
		 * 
		 * @param scale
		 * @param leftRatio
		 * @param topRatio
		 */
		public void onTransform(float scale, float leftRatio, float topRatio);
		
		/**
		 * 长按屏幕回调
		 */
		public void onLongPress();

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (scaleListener != null) // 缩放
				{
					float[] corner = zoomView.getTopLeftRatios();
					float scale = (Float) msg.obj;
					// Only the value reported to the listener is clamped to 0.8–8; the zoomTo call
					// in onTouch uses the unclamped value.
					if (scale > 8)
						scale = 8;
					if (scale < 0.8)
						scale = 0.8f;
					
					scaleListener.onScale(scale, corner[0], corner[1]);
				}
				break;
			case 1:
				if (scaleListener != null)
				{
					float[] corner = zoomView.getTopLeftRatios();
					scaleListener.onTransform(zoomView.getScale(), corner[0], corner[1]);
				}
				break;
			case 2:
				if (scaleListener != null)
					scaleListener.onScalingChanged(isScaling);
				break;
			case 3:
				if (scaleListener != null)
					scaleListener.onLongPress();			
				break;
			}
		}
	};

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A fling too soon after the previous one is consumed without paging.
		if (ClickGuard.isRapidClick()) {//间隔判定,快速点击
			return true;
	    }
		int keyCode = 0;
		// A rightward swipe maps to DPAD_LEFT, so the Gallery moves to the previous item, and vice
		// versa.
		if (isRightward(e1, e2)) {
			// 向右滑动
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			// 向左滑动
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		isScrolling = true;
		View view = this.getSelectedView();
		if (view instanceof RotatableImageView) {
			zoomView = (RotatableImageView) view;
			float[] values = new float[9];
			zoomView.getImageMatrix().getValues(values);
			// Panning is only considered when the scaled image is larger than the gallery in
			// either dimension.
			float currentWidth = zoomView.getImageWidth() * zoomView.getScale();
			float currentHeight = zoomView.getImageHeight()
					* zoomView.getScale();

			if ((int) currentWidth > this.getWidth()
					|| (int) currentHeight > this.getHeight()) {

				float left = values[2];
				float right = (currentWidth + left);

				Rect rect = new Rect();
				// 获取显示区域rect
				zoomView.getGlobalVisibleRect(rect);
				// A positive distanceX means the finger moves left. The image pans only while its
				// right edge is still at or beyond the gallery width; after that the Gallery
				// pages.
				if (distanceX > 0) {
					// 图片右侧还有内容时移动图片，否则交给Gallery翻页
					if (rect.left <= 0 && !(right < this.getWidth())) {
						zoomView.translate(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
						return false;
					}
				} else if (distanceX < 0) {
					if (rect.right >= this.getWidth() && !(left > 0)) {
						zoomView.translate(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);

						return false;
					}
				} else {
					// With no horizontal movement, a zoomed image neither pans nor pages.
					return false;
				}
			}
		}
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View view = this.getSelectedView();
		Message msg = new Message();
		if (view instanceof RotatableImageView) {
			zoomView = (RotatableImageView) view;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastPinchDistance = 0;
				baseScale = zoomView.getScale();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getPointerCount() == 2) {
					// 获取每个触点作x/y轴的变化值
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					float distance = (float) Math.sqrt(x * x + y * y);// 计算两个触点距离
					isScaling = true;
					handler.sendEmptyMessage(2);
					// Trace: the baseline is 200 px, the next move measures 300 px, so scale =
					// 1.5. With baseScale 2, zoomTo(3) is applied at the midpoint, where getX(1) +
					// x/2 = (x0 + x1)/2.
					if (lastPinchDistance == 0) {
						lastPinchDistance = distance;
					} else {
						// 计算缩放比
						float scale = distance / lastPinchDistance;
						Logger.log("value== " + distance + "  ,scale== " + scale
								+ " ,originalScale== " + baseScale + "value== "
								+ distance);
						if (scale != 1.0f) {
							zoomView.zoomTo(baseScale * scale, event.getX(1)
									+ x / 2, event.getY(1) + y / 2);
							msg.what = 0;
							msg.obj = baseScale * scale;
							handler.sendMessage(msg);
						}
					}
				}
			}

		}
		// Returns false so the event still reaches onTouchEvent and the Gallery's gesture
		// handling.
		return false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			View view = this.getSelectedView();
			if (view instanceof RotatableImageView) {
				zoomView = (RotatableImageView) view;
				// Re-centres the image after every finger-up, including after a pan.
				zoomView.center(true, true);
			}
		}

		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(
			ScaleOrTranslateListener scaleListener) {
		this.scaleListener = scaleListener;
	}

}
