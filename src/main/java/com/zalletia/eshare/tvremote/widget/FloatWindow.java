/*
 * Places a small icon in its own overlay window through the WindowManager, using one shared
 * instance from getInstance. show builds the view and window parameters and adds them. hide and
 * display toggle the icon's visibility, and display also reapplies the shared parameters. remove
 * detaches the icon. Listeners and parameters apply to the view from the latest show, so show must
 * run first.
 */
package com.zalletia.eshare.tvremote.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloatWindow {

	private Context context;

	private WindowManager windowManager;

	private ImageView iconView;

	private int offsetX;
	private int offsetY;

	private WindowManager.LayoutParams layoutParams;

	protected static FloatWindow instance;

	private View createIconView(int iconRes) {
		ImageView view = new ImageView(context);
		view.setImageResource(iconRes);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
		view.setLayoutParams(params);
		return view;
	}

	public static synchronized FloatWindow getInstance() {
		if (instance == null) {
			instance = new FloatWindow();
		}
		return instance;
	}

	private void initPosition() {
		// Runs only while both offsets are still zero, so a later show keeps the first position
		// instead of reading the display again.
		if (offsetX == 0 && offsetY == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			offsetX = 0;
			// start at half the screen height
			offsetY = metrics.heightPixels / 2;
		}
	}

	public void remove() {
		if (iconView != null) {
			// Clearing the field makes hide, display and a second remove do nothing until the next
			// show.
			windowManager.removeViewImmediate(iconView);
			iconView = null;
		}
	}

	public void show(Context context, int iconRes) {
		this.context = context;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		iconView = (ImageView) createIconView(iconRes);
		initPosition();
		// With bottom-right gravity, x and y count inward from the right and bottom edges. On a
		// 1920-pixel-tall screen offsetY is 960, so the icon sits 935 pixels above the bottom.
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.x = offsetX;
		layoutParams.y = offsetY - 25;
		// The window takes no key focus, and touches outside the icon reach the windows behind it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.alpha = 1f;
		windowManager.addView(iconView, layoutParams);
	}

	public void setClickListener(View.OnClickListener listener) {
		iconView.setOnClickListener(listener);
	}

	public void setTouchListener(View.OnTouchListener listener) {
		iconView.setOnTouchListener(listener);
	}

	/**
	 * Returns the live object, so a caller can change x or y and then call display to apply the
	 * change.
	 */
	public WindowManager.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public void hide() {
		if (iconView != null) {
			iconView.setVisibility(View.INVISIBLE);
		}
	}

	public void display() {
		if (iconView != null) {
			iconView.setVisibility(View.VISIBLE);
			windowManager.updateViewLayout(iconView, layoutParams);
		}
	}
}
