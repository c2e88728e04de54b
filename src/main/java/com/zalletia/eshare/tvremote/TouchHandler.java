/*
 * Routes touches on a view to a gesture event dispatcher. Each event first notifies the optional
 * press and release listener. It then feeds a long-press detector that forwards long presses to
 * the dispatcher, and then goes to an optional raw event listener. Finally it reaches the
 * dispatcher as a plain touch, unless pen or paint mode is on in either main remote screen. Every
 * event is reported as handled.
 */
package com.zalletia.eshare.tvremote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public final class TouchHandler implements View.OnTouchListener {

    public interface GestureStateListener {
        void onPress();
        void onRelease();
    }

    public interface TouchEventListener {
        void onMotionEvent(MotionEvent event);
    }

    private GestureEventDispatcher dispatcher;
    private GestureDetectorCompat gestureDetector;
    private GestureStateListener stateListener;
    private TouchEventListener touchEventListener;

    /**
     * Only long presses matter here. The other callbacks return false, leaving those gestures
     * unhandled by the detector.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) { return false; }
        @Override
        public void onShowPress(MotionEvent e) { }
        @Override
        public boolean onSingleTapUp(MotionEvent e) { return false; }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.e("eshare", "this long press........");
            dispatcher.handleLongPress(e);
        }
    };

    /**
     * A null view is accepted, but then no listener is attached, and touches arrive only if this
     * handler is registered elsewhere.
     */
    public TouchHandler(View view, GestureEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    public void setTouchEventListener(TouchEventListener listener) {
        touchEventListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (stateListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stateListener.onPress();
                    break;
                case MotionEvent.ACTION_UP:
                    stateListener.onRelease();
                    break;
            }
        }
        // The detector is built lazily on the first touch because it needs the view's context.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        gestureDetector.onTouchEvent(event);
        if (touchEventListener != null) {
            touchEventListener.onMotionEvent(event);
        }

        // The event is consumed without being forwarded while drawing is active on either screen.
        if (RemoteMainActivity.getInstance() != null && RemoteMainActivity.getInstance().penActive) {
            return true;
        }
        if (RemoteMainActivityV2.getInstance() != null && RemoteMainActivityV2.getInstance().paintEnabled) {
            return true;
        }

        this.dispatcher.handleTouchEvent(event);
        // Returning true on ACTION_DOWN keeps the later move and up events of the same gesture
        // coming to this listener.
        return true;
    }
}
