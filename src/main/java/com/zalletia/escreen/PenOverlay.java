/*
 * Draws a floating pen button over other apps and, when it is tapped, a full-screen drawing layer
 * with a color menu. Two windows are added to the WindowManager: penView holds the paint view and
 * menuView holds the pen, color and save buttons. Both windows use the penParams and menuParams
 * objects, which every state change rewrites and then pushes with addView or updateViewLayout.
 * showPenWindow shrinks the pair to the lone button and hides the paint view, while
 * showFloatingMenu stretches penView across the screen for drawing, and togglePen switches between
 * the two. Touches on the pen button are handled by hand, so it can be dragged, snapped to a side
 * edge or treated as a tap.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.eshare.donviewclient.R;

public class PenOverlay implements View.OnClickListener, View.OnTouchListener,
        AndroidMirrorPaintView.DrawCallback {
    /**
     * Context from the first getInstance call, used for inflating, dp conversion and
     * ViewConfiguration; the WindowManager comes from its application context instead.
     */
    private Context ctx;
    private WindowManager wm;
    private View penView;
    private View menuView;
    private View overlayView;
    private AndroidMirrorPaintView paintView;
    private View penButton;
    private View colorButton;
    private View saveButton;
    private View pixelView;
    /**
     * Raw screen position and wall-clock time of the last ACTION_DOWN on the pen button, compared
     * on ACTION_MOVE and ACTION_UP to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Display width in pixels, read once in bindViews; halved to pick the side edge the button
     * snaps to, and used to turn a raw x into a distance from the right edge.
     */
    private int screenWidth;
    private long downTime;
    /**
     * Distance in pixels and time in milliseconds that a touch may stay under and still count as a
     * tap; both are read from ViewConfiguration in bindViews.
     */
    private int touchSlop;
    private long tapTimeout;
    /**
     * Side of the square button window in pixels (50 dp) and height of the menu in drawing mode
     * (105 dp); bindViews sets both before its first showPenWindow.
     */
    private int penSize;
    private int menuHeight;

    /**
     * Color last chosen in the menu; it is reset to red each time drawing mode opens.
     */
    private int color;
    /**
     * Raw y of the latest touch on the pen button, starting at 80; showPenWindow moves the button
     * there when it has drifted far away.
     */
    private float touchY;

    /**
     * True while only the pen button is shown and false in drawing mode; togglePen reads it to
     * pick the next state.
     */
    private boolean expanded;
    /**
     * Whether both windows are currently added, which tells the show methods to call
     * updateViewLayout instead of addView; removeViews clears it.
     */
    private boolean attached;
    /**
     * Raised by the save button, then read and cleared from outside through the getter and setter.
     */
    private boolean saveRequested;
    private static PenOverlay instance;

    /**
     * The same two objects are mutated on every change, so a field set in one state carries into
     * the next unless that state overwrites it.
     */
    private LayoutParams penParams;
    private LayoutParams menuParams;

    /**
     * Private, so getInstance is the only way to create the overlay; inflating also binds the
     * views and shows the windows.
     */
    private PenOverlay(Context context) {
        ctx = context;
        inflateViews();
    }

    public static int dipToPixels(Context context, float dp) {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 2.75 gives
        // 137.5 + 0.5 = 138.
        return (int) (0.5F + dp * metrics.density);
    }

    /**
     * Keeps the first context passed; later callers get the same overlay whatever context they
     * pass. Creating it attaches the windows at once through bindViews; a later call adds them
     * again after removeViews.
     */
    public static synchronized PenOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new PenOverlay(context);
        } else if (!instance.attached) {
            instance.showPenWindow();
        }
        return instance;
    }

    /**
     * Enters drawing mode: penView becomes full screen so the paint view can take strokes, and
     * menuView becomes menuHeight tall with its content width.
     */
    private void showFloatingMenu() {
        expanded = false;
        // From Android O on, overlay windows need TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            penParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            penParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
            menuParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // NOT_FOCUSABLE keeps key input with the app below, and NOT_TOUCH_MODAL passes touches
        // outside the window's bounds to the windows behind it.
        penParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        penParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        menuParams.format = PixelFormat.RGBA_8888;
        penParams.width = LayoutParams.MATCH_PARENT;
        penParams.height = LayoutParams.MATCH_PARENT;
        menuParams.width = LayoutParams.WRAP_CONTENT;
        menuParams.height = menuHeight;
        // Because of the END gravity, x is an offset from the right edge. Values past half the
        // width snap to the left side and the rest to the right: with a 1080 px width, x 700
        // becomes 1080 and x 300 becomes 0.
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        penParams.gravity = Gravity.TOP | Gravity.START;
        paintView.setVisibility(View.VISIBLE);
        // Gravity is set only on the first add; later calls change only the sizes and positions.
        if (!attached) {
            menuParams.gravity = Gravity.TOP | Gravity.END;
            wm.addView(penView, penParams);
            wm.addView(menuView, menuParams);
        } else {
            wm.updateViewLayout(penView, penParams);
            wm.updateViewLayout(menuView, menuParams);
        }
        attached = true;
    }

    /**
     * Runs when the pen button is clicked. From drawing mode (expanded false) it clears the paint
     * view and collapses to the button. Otherwise it shows the color choices, resets the pen to
     * red and opens drawing mode.
     */
    private void togglePen() {
        if (!expanded) {
            this.paintView.clear();
            showPenWindow();
            this.penButton.setBackgroundResource(R.drawable.open);
            this.colorButton.setVisibility(View.GONE);
            hideColorOptions();
        } else {
            showColorOptions();
            color = Color.RED;
            paintView.setColor(Color.RED);
            showFloatingMenu();
            penButton.setBackgroundResource(R.drawable.close);
        }
    }

    /**
     * showColorOptions below shows the same five buttons; onPaintFinished reads the red button's
     * visibility as the sign that the set is open.
     */
    private void hideColorOptions() {
        this.menuView.findViewById(R.id.red).setVisibility(View.GONE);
        this.menuView.findViewById(R.id.white).setVisibility(View.GONE);
        this.menuView.findViewById(R.id.black).setVisibility(View.GONE);
        this.menuView.findViewById(R.id.yello).setVisibility(View.GONE);
        this.menuView.findViewById(R.id.blue).setVisibility(View.GONE);
    }

    private void showColorOptions() {
        this.menuView.findViewById(R.id.red).setVisibility(View.VISIBLE);
        this.menuView.findViewById(R.id.white).setVisibility(View.VISIBLE);
        this.menuView.findViewById(R.id.black).setVisibility(View.VISIBLE);
        this.menuView.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        this.menuView.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaintFinished() {
        if (menuView.findViewById(R.id.red).getVisibility() == View.VISIBLE) {
            this.penButton.setBackgroundResource(R.drawable.close);
            hideColorOptions();
            this.colorButton.setVisibility(View.VISIBLE);
            menuParams.width = 250;
            menuParams.height = 400;
            wm.updateViewLayout(menuView, menuParams);
        }
    }

    public void setSaveRequested(boolean value) {
        this.saveRequested = value;
    }

    /**
     * Called from the service's message 0. attached is cleared only when neither the menuView nor
     * the penView removal throws.
     */
    public void removeViews() {
        try {
            if (overlayView != null) {
                wm.removeViewImmediate(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (menuView != null) {
                wm.removeViewImmediate(menuView);
            }
            if (penView != null) {
                wm.removeViewImmediate(penView);
            }
            attached = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Inflates both layouts without a parent, so each window becomes its view's root, then creates
     * fresh layout params and hands on to bindViews, which adds the windows.
     */
    public void inflateViews() {
        wm = (WindowManager) ctx.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        penView = LayoutInflater.from(ctx).inflate(
                R.layout.pen_for_android_mirror, null);
        menuView = LayoutInflater.from(ctx).inflate(
                R.layout.pen_menu_for_android_mirror, null);
        penParams = new LayoutParams();
        menuParams = new LayoutParams();
        bindViews();
    }

    public boolean getSaveRequested() {
        return saveRequested;
    }

    /**
     * Collapses to the lone pen button: penView wraps its content and menuView becomes a penSize
     * square. Runs on creation, when drawing mode is left, and from getInstance after removeViews.
     */
    public void showPenWindow() {
        expanded = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            penParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            penParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
            menuParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        }
        penParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        penParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE;
        menuParams.format = PixelFormat.RGBA_8888;
        penParams.width = LayoutParams.WRAP_CONTENT;
        penParams.height = LayoutParams.WRAP_CONTENT;
        menuParams.height = penSize;
        menuParams.width = penSize;

        // Move the button to the last touch position if it has drifted far from it
        if (Math.abs(touchY - menuParams.y) > (penSize * 3 / 2)) {
            // With penSize 150 the limit is 150 * 3 / 2 = 225, so a gap of 300 px moves the button
            // and one of 200 px does not.
            menuParams.y = (int) touchY;
        }

        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        if (!attached) {
            menuParams.gravity = Gravity.TOP | Gravity.END;
            wm.addView(penView, penParams);
            wm.addView(menuView, menuParams);
        } else {
            wm.updateViewLayout(penView, penParams);
            wm.updateViewLayout(menuView, menuParams);
        }

        // The hide is posted to the paint view's queue, so it runs after this call and the window
        // changes above, not during them.
        this.paintView.post(new Runnable() {
            @Override
            public void run() {
                paintView.setVisibility(View.GONE);
            }
        });
        attached = true;
    }

    /**
     * Registers this object as click listener on every button and as touch listener on the pen
     * button, measures the screen, sets penSize and menuHeight, and then shows the collapsed
     * button with the save button hidden. touchSlop and tapTimeout are read after showPenWindow;
     * they are needed only once touches arrive.
     */
    public void bindViews() {
        penButton = menuView.findViewById(R.id.pen);
        pixelView = menuView.findViewById(R.id.iv_pixel);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        touchY = 80f;
        penButton.setOnClickListener(this);
        penButton.setOnTouchListener(this);
        colorButton = menuView.findViewById(R.id.change_color);
        colorButton.setOnClickListener(this);
        saveButton = menuView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        menuView.findViewById(R.id.red).setOnClickListener(this);
        menuView.findViewById(R.id.white).setOnClickListener(this);
        menuView.findViewById(R.id.black).setOnClickListener(this);
        menuView.findViewById(R.id.yello).setOnClickListener(this);
        menuView.findViewById(R.id.blue).setOnClickListener(this);
        paintView = (AndroidMirrorPaintView) penView.findViewById(R.id.paint_view);
        paintView.setDrawCallBack(this);
        penSize = dipToPixels(ctx, 50f);
        menuHeight = dipToPixels(ctx, 105f);
        pixelView.setVisibility(View.GONE);
        penButton.setVisibility(View.VISIBLE);
        showPenWindow();

        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();
    }

    /**
     * The pen and change_color cases change the layout themselves, and save only raises the flag.
     * refresh starts true, so only the color cases reach the shared step below, which applies the
     * color and folds the menu back to 250 x 400.
     */
    @Override
    public void onClick(View v) {
        boolean refresh = true;
        switch (v.getId()) {
            case R.id.pen:
                togglePen();
                refresh = false;
                break;
            case R.id.change_color:
                showColorOptions();
                v.setVisibility(View.GONE);
                // While the color buttons are shown, menuView spans the full width and its height
                // follows its content.
                menuParams.width = LayoutParams.MATCH_PARENT;
                menuParams.height = LayoutParams.WRAP_CONTENT;
                wm.updateViewLayout(menuView, menuParams);
                refresh = false;
                break;
            case R.id.save:
                refresh = false;
                this.saveRequested = true;
                break;
            case R.id.red:
                color = Color.RED;
                break;
            case R.id.white:
                color = Color.WHITE;
                break;
            case R.id.black:
                color = Color.BLACK;
                break;
            case R.id.yello:
                color = 0xFFFFF100;
                break;
            case R.id.blue:
                color = 0xFF00C2FF;
                break;
            default:
                refresh = false;
        }

        if (refresh) {
            paintView.setColor(color);
            this.penButton.setBackgroundResource(R.drawable.close);
            hideColorOptions();
            this.colorButton.setVisibility(View.VISIBLE);
            menuParams.width = 250;
            menuParams.height = 400;
            wm.updateViewLayout(menuView, menuParams);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.pen:
                float x = Math.abs(event.getRawX() - screenWidth);
                touchY = Math.abs(event.getRawY());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move counts as a drag once either axis leaves touchSlop from the down
                        // point. The window then follows the finger and is kept square, with x
                        // measured from the right edge to match the END gravity: a width of 1080
                        // and a raw x of 900 give x 180.
                        if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop) {
                            menuParams.x = (int) Math.abs(event.getRawX() - screenWidth);
                            menuParams.y = (int) Math.abs(event.getRawY());
                            menuParams.height = menuParams.width = penSize;
                            wm.updateViewLayout(menuView, menuParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap needs both axes within touchSlop and less than tapTimeout since
                        // the down event. A slow press within the slop does nothing, and anything
                        // else ends a drag.
                        if (Math.abs(event.getRawX() - downRawX) < touchSlop && Math.abs(event.getRawY() - downRawY) < touchSlop) {
                            if (System.currentTimeMillis() - downTime < tapTimeout) {
                                view.performClick();
                            }
                        } else {
                            // Snap the button to the nearest screen edge
                            if (menuParams.x > screenWidth / 2) {
                                menuParams.x = screenWidth;
                            } else {
                                menuParams.x = 0;
                            }
                            // Centers the button vertically on the finger by subtracting half its
                            // measured height: a raw y of 600 and a height of 150 give y 525.
                            menuParams.y = (int) (event.getRawY() - penButton.getMeasuredHeight()
                                    / 2);
                            wm.updateViewLayout(menuView, menuParams);
                        }
                        break;
                }
                return true;

            default:
        }
        return false;
    }
}
