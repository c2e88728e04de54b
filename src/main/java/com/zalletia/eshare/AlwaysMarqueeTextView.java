/*
 * A TextView subclass whose only change is its focus answer; the three constructors just pass
 * through.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that always reports focus, so its marquee keeps scrolling. */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * A TextView marquee runs only while the view is focused or selected, so answering true keeps
	 * it moving when real focus is elsewhere.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
