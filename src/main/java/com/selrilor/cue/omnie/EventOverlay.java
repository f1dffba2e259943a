/*
 * Shows a floating window, added through WindowAdder, that holds a speed readout and a panel
 * chosen by a mode number (limit signs, an icon, an animal or an interval view), and lets the user
 * drag it while keeping its position as screen fractions in shared preferences. The constructor
 * runs init, which reads the scale preference, gets the WindowManager and measures the screen
 * before initViews inflates the views and restores the saved position. attachView sizes the views
 * and adds the window, and removeView or saveAndRelease take it away. The public post methods
 * queue work on a view's message queue, so callers reach the private setters on the UI thread.
 * setMode must come before the mode-gated updates (setAnimal, updateInterval, updateTitle), which
 * do nothing in any other mode.
 */
package com.selrilor.cue.omnie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.selrilor.cue.R;
import com.selrilor.cue.widgets.CustomAnimalView;
import com.selrilor.cue.widgets.CustomScIntervalView;
import com.selrilor.cue.widgets.CustomScLimitView;
import com.selrilor.cue.widgets.CustomStrokeTextView;
import com.selrilor.cue.widgets.CustomTitleView;

import window.WindowAdder;

import util.DensityUtil;

/**
 * Draggable floating overlay whose panels depend on the mode:
 * speed limit (1/2/3), icon (4, 5/10, 9, 8), animal (6), interval (7); mode 0 hides them.
 */
public class EventOverlay {

    /**
     * If a stored scale string starts with this prefix, init strips the prefix before parsing the
     * rest as a float.
     */
    private static final String SCALE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu";
    // The overlay never takes key focus and keeps the screen on.
    private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    public CardView cardView;
    public FrameLayout ytClickLayout;
    public CustomAnimalView animalView;
    public CustomTitleView titleView;
    public ImageView imageView;
    public LinearLayout middleLayout;
    public CustomScIntervalView intervalView;
    public CustomStrokeTextView distanceText;
    /**
     * Receives taps from the drag gesture, with rootView as the clicked view, and from the inner
     * click layout, with ytClickLayout as the clicked view.
     */
    public View.OnClickListener clickListener;
    /**
     * Inflated root of the overlay; whether its window token is non-null is how isAttached,
     * attachView and removeView tell whether it is currently in a window.
     */
    public View rootView;
    public CustomScLimitView lowLimitView;
    public CustomScLimitView speedLimitView;
    public CustomStrokeTextView speedUnitText;
    public CustomStrokeTextView speedText;
    public Context context;
    public WindowManager windowManager;
    /**
     * Main window parameters; because gravity is TOP|START, x and y are pixel offsets from the
     * top-left corner, and the drag listener writes them directly.
     */
    public WindowManager.LayoutParams layoutParams;
    public WindowManager.LayoutParams altLayoutParams;
    /**
     * Starts at 0, and setMode returns early when the mode is unchanged, so a first postMode(0)
     * changes no visibility.
     */
    public int mode;
    // Overlay position as a fraction of the screen width / height
    public float posX;
    public float posY;
    /**
     * Screen size in pixels as last read by updateScreenSize; drag clamping and fraction-to-pixel
     * conversion both use it.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Multiplier on every size set in updateSizes; init may replace it from preferences.
     */
    public float scale = 0.8f;

    public void setOverlayListener(OverlayListener listener) {
    }


    // --- Drag / click ---

    public class DragTouchListener implements View.OnTouchListener {
        public float rawX;
        /**
         * Raw pointer position and window position captured at ACTION_DOWN; each move adds the
         * finger's displacement since then to the starting window position.
         */
        public float downRawX;
        public float rawY;
        public float downRawY;
        public int startX;
        public int startY;
        public final GestureDetector gestureDetector;

        public DragTouchListener() {
            this.gestureDetector = new GestureDetector(context, new TapGestureListener());
        }

        @Override
        @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
        public boolean onTouch(View view, MotionEvent motionEvent) {
            this.gestureDetector.onTouchEvent(motionEvent);
            // getAction keeps pointer-index bits, so secondary-pointer events match none of the
            // three branches and are ignored.
            int action = motionEvent.getAction();
            // Every event reaches the gesture detector first, so taps are still seen while dragging.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        this.rawX = motionEvent.getRawX();
                        this.rawY = motionEvent.getRawY();
                        // Example: a press at raw x 500 with startX 100, followed by a move to raw
                        // x 560, gives x = 160 before clamping.
                        int x = this.startX + (int) (this.rawX - this.downRawX);
                        int y = this.startY + (int) (this.rawY - this.downRawY);
                        // Clamps so the window stays within 0..screenWidth minus its width and
                        // 0..screenHeight minus its height.
                        if (x < 0) {
                            x = 0;
                        } else if (x > screenWidth - rootView.getWidth()) {
                            x = screenWidth - rootView.getWidth();
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y > screenHeight - rootView.getHeight()) {
                            y = screenHeight - rootView.getHeight();
                        }
                        // Skips updateViewLayout when the clamped position has not changed, for
                        // example while the window is pinned against an edge.
                        if (!(layoutParams.x == x && layoutParams.y == y)) {
                            layoutParams.x = x;
                            layoutParams.y = y;
                            windowManager.updateViewLayout(rootView, layoutParams);
                        }
                    }
                } else {
                    // Only the release converts pixels back to fractions, so posX and posY lag
                    // behind the window during a drag.
                    storePositionFractions();
                }
            } else {
                this.downRawX = motionEvent.getRawX();
                this.downRawY = motionEvent.getRawY();
                this.startX = layoutParams.x;
                this.startY = layoutParams.y;
            }
            // Consuming every event keeps the later MOVE and UP events coming to this listener.
            return true;
        }

        /**
         * Stores the current pixel position as screen fractions. In landscape, x is divided by the
         * longer side and y by the shorter; in portrait, the reverse. Any other orientation leaves
         * posX and posY as they were.
         */
        public final void storePositionFractions() {
            int orientation = rootView.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int longSide = Math.max(screenWidth, screenHeight);
                int shortSide = Math.min(screenWidth, screenHeight);
                // Example: on a 2340x1080 landscape screen, x 468 and y 540 give posX 0.2 and posY
                // 0.5; updateSizes multiplies these back by screenWidth and screenHeight.
                posX = (float) layoutParams.x / longSide;
                posY = (float) layoutParams.y / shortSide;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int shortSide = Math.min(screenWidth, screenHeight);
                int longSide = Math.max(screenWidth, screenHeight);
                // Example: on a 1080x2340 portrait screen, x 216 and y 1638 give posX 0.2 and posY
                // 0.7.
                posX = (float) layoutParams.x / shortSide;
                posY = (float) layoutParams.y / longSide;
            }
        }

        public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            public TapGestureListener() {
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true from onDown lets the detector go on to report the tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // A tap on the overlay reports rootView as the clicked view; taps on ytClickLayout
                // go through dispatchClick instead.
                if (clickListener != null) {
                    clickListener.onClick(rootView);
                }
                return super.onSingleTapUp(motionEvent);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                return super.onSingleTapConfirmed(motionEvent);
            }

            @Override
            @SuppressLint({"CheckResult"})
            public void onLongPress(MotionEvent motionEvent) {
                super.onLongPress(motionEvent);
            }

        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void createAltLayoutParams() {
        this.altLayoutParams = DensityUtil.createLayoutParams();
        // Same flags and format as the main params, but anchored bottom|start, following the
        // sensor's orientation.
        this.altLayoutParams.flags = WINDOW_FLAGS;
        this.altLayoutParams.format = PixelFormat.RGBA_8888;
        this.altLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        this.altLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    public EventOverlay(Context context) {
        // init reads this.context, so it must be assigned first.
        this.context = context;
        init();
    }

    public boolean isAttached() {
        // A window token is present only while the view is attached to a window.
        return this.rootView != null && this.rootView.getWindowToken() != null;
    }

    public void saveAndRelease() {
        // Saved as "posX,posY", the same comma-separated form initViews splits when reading it
        // back; Float's string form uses a dot, so the comma stays unambiguous.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("OVERLAY_POSITION", this.posX + "," + this.posY).apply();
        removeView();
        // Clearing context last means later calls that read it, such as init, updateSizes or
        // addToWindow, have none, so call this only when finished with the overlay.
        this.context = null;
    }

    // --- Rendering / layout ---

    public final void updateSizes() {
        // Rereads the screen size first, so a rotation since the last call is reflected in both
        // the position and the sizes.
        updateScreenSize();
        // Converts the stored fractions back to pixels; for example, posY 0.7 on a 2340-pixel-tall
        // screen gives y 1638.
        this.layoutParams.x = (int) (this.screenWidth * this.posX);
        this.layoutParams.y = (int) (this.screenHeight * this.posY);
        int shortSide = Math.min(this.screenWidth, this.screenHeight);
        // Each size divides the short side with integer division before scaling; for a short side
        // of 1080 at scale 0.8 this gives quarter 216, third 288, half 432, fifth 172, eighth 108
        // and tenth 86.
        int quarter = (int) (shortSide / 4 * this.scale);
        int third = (int) (shortSide / 3 * this.scale);
        int half = (int) (shortSide / 2 * this.scale);
        int fifth = (int) (shortSide / 5 * this.scale);
        int eighth = (int) (shortSide / 8 * this.scale);
        int tenth = (int) (shortSide / 10 * this.scale);
        // These casts require each view's parent to be a LinearLayout; the new sizes are written
        // into the existing params objects.
        LinearLayout.LayoutParams speedLimitParams = (LinearLayout.LayoutParams) this.speedLimitView.getLayoutParams();
        speedLimitParams.width = third;
        speedLimitParams.height = third;
        LinearLayout.LayoutParams lowLimitParams = (LinearLayout.LayoutParams) this.lowLimitView.getLayoutParams();
        lowLimitParams.width = third;
        lowLimitParams.height = third;
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) this.titleView.getLayoutParams();
        titleParams.width = third;
        titleParams.height = eighth;
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) this.imageView.getLayoutParams();
        imageParams.width = quarter;
        imageParams.height = quarter;
        LinearLayout.LayoutParams animalParams = (LinearLayout.LayoutParams) this.animalView.getLayoutParams();
        animalParams.width = quarter;
        animalParams.height = quarter;
        LinearLayout.LayoutParams intervalParams = (LinearLayout.LayoutParams) this.intervalView.getLayoutParams();
        intervalParams.width = third;
        intervalParams.height = half;
        // Speed and distance text follow the screen size, while the unit text follows only the
        // scale setting, as 16 times scale passed through DensityUtil.toPixels.
        this.speedText.setTextSize(fifth);
        this.speedUnitText.setTextSize(DensityUtil.toPixels(this.context, this.scale * 16.0f));
        this.distanceText.setTextSize(tenth);
    }

    public void removeView() {
        if (this.rootView != null && this.rootView.getWindowToken() != null) {
            // The middle background is cleared by a post to middleLayout queued before the window
            // is removed.
            postMiddleBackground(false);
            this.windowManager.removeView(this.rootView);
        }
    }

    /**
     * View.post runs the lambda on the UI thread; postAnimal, postInterval, postTitle and postMode
     * all post to rootView, so a postMode followed by one of them runs in that order.
     */
    public void postAnimal(String animalName) {
        this.rootView.post(() -> setAnimal(animalName));
    }

    public void postDistance(double distance) {
        this.distanceText.post(() -> updateDistance(distance));
    }

    public void postInterval(int limit, int sec, int calSec,
                              int needSec, int needReasonableSec, int color, int lowLimit) {
        this.rootView.post(() -> updateInterval(limit, sec, calSec,
                needSec, needReasonableSec, color, lowLimit));
    }

    public void postTitle(String titleText, int limit, int lowLimit) {
        this.rootView.post(() -> updateTitle(titleText, limit, lowLimit));
    }

    public void postMode(int mode) {
        this.rootView.post(() -> setMode(mode));
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void setAnimal(String name) {
        if (this.mode == 6) {
            // 65535 is a char sentinel for an unrecognised name, which reaches the default case
            // and leaves the bitmap unchanged; a null name would throw NullPointerException at the
            // string switch.
            char c = 65535;
            switch (name) {
                case "mammal":
                    c = 0;
                    break;
                case "turtle":
                    c = 1;
                    break;
                case "butterfly":
                    c = 2;
                    break;
                case "bird":
                    c = 3;
                    break;
                case "crab":
                    c = 4;
                    break;
                case "frog":
                    c = 5;
                    break;
                case "otter":
                    c = 6;
                    break;
                case "macaque":
                    c = 7;
                    break;
            }
            switch (c) {
                case 0:
                    this.animalView.setBitmap(R.drawable.ic_animal_mammal);
                    return;
                case 1:
                    this.animalView.setBitmap(R.drawable.ic_animal_turtle);
                    return;
                case 2:
                    this.animalView.setBitmap(R.drawable.ic_animal_butterfly);
                    return;
                case 3:
                    this.animalView.setBitmap(R.drawable.ic_animal_bird);
                    return;
                case 4:
                    this.animalView.setBitmap(R.drawable.ic_animal_crab);
                    return;
                case 5:
                    this.animalView.setBitmap(R.drawable.ic_animal_frog);
                    return;
                case 6:
                    this.animalView.setBitmap(R.drawable.ic_animal_otter);
                    return;
                case 7:
                    this.animalView.setBitmap(R.drawable.ic_animal_macaque);
                    return;
                default:
                    return;
            }
        }
    }

    private void updateDistance(double distance) {
        // Exactly -1 hides the distance text; any other value shows it.
        if (distance == -1.0d) {
            if (this.distanceText.getVisibility() != View.GONE) {
                this.distanceText.setVisibility(View.GONE);
            }
            return;
        }
        // Example: 312.7 becomes "312m" in white, and 180.4 becomes "180m" in the other colour;
        // 250 itself takes the other colour because the test is strict.
        String str = (int) distance + "m";
        if (distance > 250.0d) {
            this.distanceText.setTextColor(Color.WHITE);
        } else {
            this.distanceText.setTextColor(Color.parseColor("#ff5d37"));
        }
        this.distanceText.setText(str);
        if (this.distanceText.getVisibility() != View.VISIBLE) {
            this.distanceText.setVisibility(View.VISIBLE);
        }
    }

    private void updateInterval(int limit, int sec, int calSec, int needSec, int needReasonableSec, int color, int lowLimit) {
        // Ignored unless the mode is 7, so postMode(7) must come first.
        if (this.mode == 7) {
            this.intervalView.setValues(limit, sec, calSec, needSec, needReasonableSec, color, lowLimit);
        }
    }

    private void updateTitle(String title, int limit, int lowLimit) {
        // Title and limits are only applied in the speed-limit modes.
        if (this.mode == 1 || this.mode == 3 || this.mode == 2) {
            this.titleView.setTitle(title);
            this.speedLimitView.setLimit(limit, Color.RED);
            this.lowLimitView.setLimit(lowLimit, Color.BLUE);
        }
    }

    private void setMode(int newMode) {
        // Repeating the current mode does nothing; a mode not handled below, such as 11, is still
        // stored but changes no visibility.
        if (this.mode != newMode) {
            this.mode = newMode;
            if (newMode == 0) {
                this.speedLimitView.setVisibility(View.GONE);
                this.lowLimitView.setVisibility(View.GONE);
                this.titleView.setVisibility(View.GONE);
                this.distanceText.setVisibility(View.GONE);
                this.imageView.setVisibility(View.GONE);
                this.animalView.setVisibility(View.GONE);
                this.intervalView.setVisibility(View.GONE);
            } else if (newMode != 1 && newMode != 3 && newMode != 2) {
                if (newMode == 4) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.VISIBLE);
                    this.imageView.setImageResource(R.drawable.ic_danger);
                    this.animalView.setVisibility(View.GONE);
                    this.intervalView.setVisibility(View.GONE);
                } else if (newMode == 5 || newMode == 10) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.VISIBLE);
                    this.imageView.setImageResource(R.drawable.ic_sky_eye);
                    this.animalView.setVisibility(View.GONE);
                    this.intervalView.setVisibility(View.GONE);
                } else if (newMode == 9) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.VISIBLE);
                    this.imageView.setImageResource(R.drawable.ic_noise);
                    this.animalView.setVisibility(View.GONE);
                    this.intervalView.setVisibility(View.GONE);
                } else if (newMode == 6) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.GONE);
                    this.animalView.setVisibility(View.VISIBLE);
                    this.intervalView.setVisibility(View.GONE);
                } else if (newMode == 7) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.GONE);
                    this.animalView.setVisibility(View.GONE);
                    this.intervalView.setVisibility(View.VISIBLE);
                } else if (newMode == 8) {
                    this.speedLimitView.setVisibility(View.GONE);
                    this.lowLimitView.setVisibility(View.GONE);
                    this.titleView.setVisibility(View.GONE);
                    this.distanceText.setVisibility(View.VISIBLE);
                    this.imageView.setVisibility(View.VISIBLE);
                    this.imageView.setImageResource(R.drawable.ic_camera);
                    this.animalView.setVisibility(View.GONE);
                    this.intervalView.setVisibility(View.GONE);
                }
            } else {
                // lowLimitView's visibility is not set in this branch, so it keeps whatever an
                // earlier mode or the layout gave it.
                this.speedLimitView.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.distanceText.setVisibility(View.VISIBLE);
                this.imageView.setVisibility(View.GONE);
                this.animalView.setVisibility(View.GONE);
                this.intervalView.setVisibility(View.GONE);
            }
        }
    }

    private void setSpeedColor(int color) {
        this.speedText.setTextColor(color);
    }

    private void setSpeedText(String str) {
        this.speedText.setText(str);
    }

    public void postSpeedColor(int color) {
        this.speedText.post(() -> setSpeedColor(color));
    }

    public void postSpeedText(String speed) {
        this.speedText.post(() -> setSpeedText(speed));
    }

    private void setCardBackground(int type) {
        // 0 makes the card transparent, 1 and 2 give light and dark translucent backgrounds, and
        // any other value leaves the colour unchanged.
        if (type == 0) {
            this.cardView.setCardBackgroundColor(0);
        } else if (type == 1) {
            this.cardView.setCardBackgroundColor(Color.parseColor("#CCffffff"));
        } else if (type == 2) {
            this.cardView.setCardBackgroundColor(Color.parseColor("#CC000000"));
        }
    }

    private void setScale(double scale) {
        // Only the child sizes and layoutParams are recomputed here; refreshLayout is the path
        // that also pushes layoutParams to the window manager.
        this.scale = (float) scale;
        updateSizes();
    }

    public void postCardBackground(int type) {
        this.rootView.post(() -> setCardBackground(type));
    }

    public void postScale(double scale) {
        this.rootView.post(() -> setScale(scale));
    }

    private void setMiddleBackground(boolean visible) {
        if (visible) {
            this.middleLayout.setBackgroundResource(R.drawable.back_orange_gradient);
        } else {
            this.middleLayout.setBackground(null);
        }
    }

    public void postMiddleBackground(boolean b) {
        this.middleLayout.post(() -> setMiddleBackground(b));
    }

    public void attachView() {
        // Adds the view only when it is not already in a window, recomputing sizes and position
        // first.
        if (this.rootView != null && this.rootView.getWindowToken() == null) {
            updateSizes();
            addToWindow(this.rootView, this.layoutParams, 5);
        }
    }

    public final void addToWindow(View view, WindowManager.LayoutParams layoutParams, int mode) {
        WindowAdder.get(this.context).addView(view, layoutParams, mode);
    }

    public final void updateScreenSize() {
        // getSize reports the size for the current rotation, so width and height swap when the
        // device turns.
        Display display = this.windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }

    private void refreshLayout() {
        if (isAttached()) {
            updateSizes();
            this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
        }
    }

    public void postRefresh() {
        this.rootView.post(() -> refreshLayout());
    }

    public final void init() {
        // The default "0.8" matches the field's starting value, so parsing is skipped for it; any
        // parse failure also falls back to 0.8.
        String scaleStr = PreferenceManager.getDefaultSharedPreferences(this.context).getString("ANDROID_BACK_MODE_UI_SCALE", "0.8");
        if (!scaleStr.equals("0.8")) {
            try {
                if (scaleStr.startsWith(SCALE_PREFIX)) {
                    // A value without the prefix is parsed as it stands.
                    scaleStr = scaleStr.substring(SCALE_PREFIX.length());
                }
                // Float.parseFloat throws NumberFormatException on malformed text, which the catch
                // below handles.
                this.scale = Float.parseFloat(scaleStr);
            } catch (Exception e) {
                e.printStackTrace();
                this.scale = 0.8f;
            }
        }
        // The window manager and screen size must exist before initViews, which places the window
        // using screenWidth and screenHeight.
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        updateScreenSize();
        initViews();
        createAltLayoutParams();
    }

    private void dispatchClick(View view) {
        if (this.clickListener != null) {
            // Passes ytClickLayout rather than the view argument; they are the same view here,
            // since this method is ytClickLayout's click handler.
            this.clickListener.onClick(this.ytClickLayout);
        }
    }

    @SuppressLint({"InflateParams"})
    public final void initViews() {
        // Inflated with no parent, since attachView later adds it to a window.
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_event_overlay, null);
        this.cardView = this.rootView.findViewById(R.id.cv);
        this.middleLayout = this.rootView.findViewById(R.id.lin_middle_back);
        this.speedText = this.rootView.findViewById(R.id.cstxv_speed);
        this.speedUnitText = this.rootView.findViewById(R.id.cstxv_speed_unit);
        this.distanceText = this.rootView.findViewById(R.id.cstxv_dis);
        this.speedLimitView = this.rootView.findViewById(R.id.cslv);
        this.lowLimitView = this.rootView.findViewById(R.id.cslv_lowLimit);
        this.imageView = this.rootView.findViewById(R.id.igv_image);
        this.animalView = this.rootView.findViewById(R.id.cav);
        this.intervalView = this.rootView.findViewById(R.id.csiv);
        this.titleView = this.rootView.findViewById(R.id.ctv);
        CardView ytCardView = this.rootView.findViewById(R.id.cv_yt);
        FrameLayout ytViewLayout = this.rootView.findViewById(R.id.fl_yt_view);
        this.ytClickLayout = this.rootView.findViewById(R.id.fl_yt_click);
        this.ytClickLayout.setOnClickListener(view -> dispatchClick(view));
        this.layoutParams = DensityUtil.createLayoutParams();
        // The overlay wraps its content.
        this.layoutParams.flags = WINDOW_FLAGS;
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.gravity = Gravity.TOP | Gravity.START;
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The default puts the overlay at the left edge, 70% of the way down; a stored value
        // without a comma would throw at index 1.
        String overlayPosition = sharedPreferences.getString("OVERLAY_POSITION", "0,0.7");
        this.posX = Float.parseFloat(overlayPosition.split(",")[0]);
        this.posY = Float.parseFloat(overlayPosition.split(",")[1]);
        // Stored as a long and narrowed to int; the default 1 selects the light background,
        // applied when rootView's queue runs.
        postCardBackground((int) sharedPreferences.getLong("ANDROID_BACK_MODE_COLOR", 1));
        // These pixels are recomputed from the same fractions by updateSizes when attachView runs.
        this.layoutParams.x = (int) (this.screenWidth * this.posX);
        this.layoutParams.y = (int) (this.screenHeight * this.posY);
        // The drag listener is created after layoutParams exists, because it reads and writes it.
        this.rootView.setOnTouchListener(new DragTouchListener());
    }

    public interface OverlayListener {
    }
}
