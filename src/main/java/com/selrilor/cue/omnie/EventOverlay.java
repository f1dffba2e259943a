package com.selrilor.cue.omnie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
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

import gesture.GestureWrapper;

import util.DensityUtil;

/**
 * Draggable floating overlay whose panels depend on the mode:
 * speed limit (1/2/3), icon (4, 5/10, 9, 8), animal (6), interval (7); mode 0 hides them.
 */
public class EventOverlay {

    private static final String SCALE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu";

    public CardView cardView;
    public FrameLayout ytClickLayout;
    public CustomAnimalView animalView;
    public CustomTitleView titleView;
    public ImageView imageView;
    public LinearLayout middleLayout;
    public CustomScIntervalView intervalView;
    public CustomStrokeTextView distanceText;
    public View.OnClickListener clickListener;
    public View rootView;
    public CustomScLimitView lowLimitView;
    public CustomScLimitView speedLimitView;
    public CustomStrokeTextView speedUnitText;
    public CustomStrokeTextView speedText;
    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager.LayoutParams altLayoutParams;
    public int mode;
    // Overlay position as a fraction of the screen width / height
    public float posX;
    public float posY;
    public int screenWidth;
    public int screenHeight;
    /**
     * Multiplier for every panel and text size; 0.8 matches the preference default read in init.
     */
    public float scale = 0.8f;

    public void setOverlayListener(OverlayListener listener) {
    }


    // --- Drag / click ---

    public class DragTouchListener implements View.OnTouchListener {
        public float rawX;
        public float downRawX;
        public float rawY;
        public float downRawY;
        public int startX;
        public int startY;
        public final GestureWrapper gestureDetector;

        public DragTouchListener() {
            this.gestureDetector = new GestureWrapper(getContext(EventOverlay.this), new TapGestureListener());
        }

        @Override
        @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
        public boolean onTouch(View view, MotionEvent motionEvent) {
            this.gestureDetector.handleEvent(motionEvent);
            int action = motionEvent.getAction();
            // Raw action codes: 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE. Every event
            // reaches the gesture detector first, so taps are still seen while dragging.
            if (action != 0) {
                if (action != 1) {
                    if (action == 2) {
                        this.rawX = motionEvent.getRawX();
                        this.rawY = motionEvent.getRawY();
                        int i = this.startX + ((int) (this.rawX - this.downRawX));
                        int i2 = this.startY + ((int) (this.rawY - this.downRawY));
                        // Clamp so the whole overlay stays on screen. For example, with a 1080 px
                        // wide screen and a 300 px wide view, x stays within 0..780.
                        if (i < 0) {
                            i = 0;
                        } else if (i > EventOverlay.getScreenWidth(EventOverlay.this) - EventOverlay.getRootView(EventOverlay.this).getWidth()) {
                            i = EventOverlay.getScreenWidth(EventOverlay.this) - EventOverlay.getRootView(EventOverlay.this).getWidth();
                        }
                        if (i2 < 0) {
                            i2 = 0;
                        } else if (i2 > EventOverlay.getScreenHeight(EventOverlay.this) - EventOverlay.getRootView(EventOverlay.this).getHeight()) {
                            i2 = EventOverlay.getScreenHeight(EventOverlay.this) - EventOverlay.getRootView(EventOverlay.this).getHeight();
                        }
                        // The window is only relaid out when the position actually changes, so
                        // small moves that round to the same pixel cost nothing.
                        if (!(EventOverlay.getLayoutParams(EventOverlay.this).x == i && EventOverlay.getLayoutParams(EventOverlay.this).y == i2)) {
                            EventOverlay.getLayoutParams(EventOverlay.this).x = i;
                            EventOverlay.getLayoutParams(EventOverlay.this).y = i2;
                            EventOverlay.getWindowManager(EventOverlay.this).updateViewLayout(EventOverlay.getRootView(EventOverlay.this), EventOverlay.getLayoutParams(EventOverlay.this));
                        }
                    }
                } else {
                    // Releasing the finger stores the final position as fractions, which
                    // saveAndRelease later persists.
                    adjustScaleToOrientation();
                }
            } else {
                this.downRawX = motionEvent.getRawX();
                this.downRawY = motionEvent.getRawY();
                this.startX = EventOverlay.getLayoutParams(EventOverlay.this).x;
                this.startY = EventOverlay.getLayoutParams(EventOverlay.this).y;
            }
            // Every event is consumed, so taps reach the click listener only through
            // TapGestureListener, not through a click listener on the root view.
            return true;
        }

        /**
         * Despite the name, this only stores the current pixel position as screen fractions. In
         * landscape (2), x is divided by the longer side and y by the shorter; in portrait (1),
         * the reverse. Any other orientation leaves posX and posY as they were.
         */
        public final void adjustScaleToOrientation() {
            int i = EventOverlay.getRootView(EventOverlay.this).getResources().getConfiguration().orientation;
            if (i == 2) {
                int iMax = Math.max(EventOverlay.getScreenWidth(EventOverlay.this), EventOverlay.getScreenHeight(EventOverlay.this));
                int iMin = Math.min(EventOverlay.getScreenWidth(EventOverlay.this), EventOverlay.getScreenHeight(EventOverlay.this));
                EventOverlay.setPosX(EventOverlay.this, ((float) EventOverlay.getLayoutParams(EventOverlay.this).x) / ((float) iMax));
                EventOverlay.setPosY(EventOverlay.this, ((float) EventOverlay.getLayoutParams(EventOverlay.this).y) / ((float) iMin));
            } else if (i == 1) {
                int iMin2 = Math.min(EventOverlay.getScreenWidth(EventOverlay.this), EventOverlay.getScreenHeight(EventOverlay.this));
                int iMax2 = Math.max(EventOverlay.getScreenWidth(EventOverlay.this), EventOverlay.getScreenHeight(EventOverlay.this));
                EventOverlay.setPosX(EventOverlay.this, ((float) EventOverlay.getLayoutParams(EventOverlay.this).x) / ((float) iMin2));
                EventOverlay.setPosY(EventOverlay.this, ((float) EventOverlay.getLayoutParams(EventOverlay.this).y) / ((float) iMax2));
            }
        }

        public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            public TapGestureListener() {
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true here makes the detector keep following the gesture; without it
                // onSingleTapUp would never fire.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if (EventOverlay.getClickListener(EventOverlay.this) != null) {
                    EventOverlay.getClickListener(EventOverlay.this).onClick(EventOverlay.getRootView(EventOverlay.this));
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

    /**
     * Static accessors let the inner listener classes reach the outer instance's fields.
     */
    public static Context getContext(EventOverlay eventOverlay) {
        return eventOverlay.context;
    }

    public static WindowManager.LayoutParams getLayoutParams(EventOverlay eventOverlay) {
        return eventOverlay.layoutParams;
    }

    public static int getScreenWidth(EventOverlay eventOverlay) {
        return eventOverlay.screenWidth;
    }

    public static View getRootView(EventOverlay eventOverlay) {
        return eventOverlay.rootView;
    }

    public static int getScreenHeight(EventOverlay eventOverlay) {
        return eventOverlay.screenHeight;
    }

    public static WindowManager getWindowManager(EventOverlay eventOverlay) {
        return eventOverlay.windowManager;
    }

    public static float setPosX(EventOverlay eventOverlay, float f) {
        eventOverlay.posX = f;
        return f;
    }

    public static float setPosY(EventOverlay eventOverlay, float f) {
        eventOverlay.posY = f;
        return f;
    }

    public static View.OnClickListener getClickListener(EventOverlay eventOverlay) {
        return eventOverlay.clickListener;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void createAltLayoutParams() {
        this.altLayoutParams = DensityUtil.createLayoutParams();
        // Same flags and format as the main params, but anchored bottom|start, with
        // screenOrientation 4 (sensor).
        this.altLayoutParams.flags = 392;
        this.altLayoutParams.format = 1;
        this.altLayoutParams.gravity = 8388691;
        this.altLayoutParams.screenOrientation = 4;
    }

    public EventOverlay(Context context) {
        this.context = context;
        init();
    }

    public boolean isAttached() {
        View view;
        // A non-null window token means the view is currently in a window.
        return (this.rootView == null || (view = this.rootView) == null || view.getWindowToken() == null) ? false : true;
    }

    public void saveAndRelease() {
        // Stores the fractions in the "x,y" form initViews reads back. After this the context is
        // null, so attachView and init must not be called again.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("OVERLAY_POSITION", this.posX + "," + this.posY).apply();
        removeView();
        this.context = null;
    }

    // --- Rendering / layout ---

    public final void updateSizes() {
        updateScreenSize();
        // Position is rebuilt from the stored fractions, so it follows screen size and rotation
        // changes.
        this.layoutParams.x = (int) (((float) this.screenWidth) * this.posX);
        this.layoutParams.y = (int) (((float) this.screenHeight) * this.posY);
        int iMin = Math.min(this.screenWidth, this.screenHeight);
        int iMax = Math.max(this.screenWidth, this.screenHeight);
        // The side is divided as an integer before scaling. With a shorter side of 1080 and scale
        // 0.8: /3 gives 288, /4 gives 216, /2 gives 432, /5 gives 172, /8 gives 108, and /10 gives
        // 86.
        int iMin2 = (int) (((float) (iMin / 4)) * this.scale);
        int iMin3 = (int) (((float) (iMin / 3)) * this.scale);
        int iMin4 = (int) (((float) (iMin / 2)) * this.scale);
        int iMin5 = (int) (((float) (iMin / 5)) * this.scale);
        int iMin6 = (int) (((float) (iMin / 8)) * this.scale);
        int iMin7 = (int) (((float) (iMin / 10)) * this.scale);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.speedLimitView.getLayoutParams();
        layoutParams.width = iMin3;
        layoutParams.height = iMin3;
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.lowLimitView.getLayoutParams();
        layoutParams2.width = iMin3;
        layoutParams2.height = iMin3;
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) this.titleView.getLayoutParams();
        layoutParams3.width = iMin3;
        layoutParams3.height = iMin6;
        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) this.imageView.getLayoutParams();
        layoutParams4.width = iMin2;
        layoutParams4.height = iMin2;
        LinearLayout.LayoutParams layoutParams5 = (LinearLayout.LayoutParams) this.animalView.getLayoutParams();
        layoutParams5.width = iMin2;
        layoutParams5.height = iMin2;
        LinearLayout.LayoutParams layoutParams6 = (LinearLayout.LayoutParams) this.intervalView.getLayoutParams();
        layoutParams6.width = iMin3;
        layoutParams6.height = iMin4;
        this.speedText.setTextSize((float) iMin5);
        this.speedUnitText.setTextSize(DensityUtil.toPixels(this.context, this.scale * 16.0f));
        this.distanceText.setTextSize((float) iMin7);
    }

    public void removeView() {
        // Only removes while attached; WindowManager.removeView throws for a view it does not
        // hold.
        if (this.rootView != null && this.rootView.getWindowToken() != null) {
            postMiddleBackground(false);
            this.windowManager.removeView(this.rootView);
        }
    }

    /**
     * The post* methods run their update on the view's UI thread queue, so callers on any thread
     * can use them. All view changes must go through this queue.
     */
    public void postAnimal(String animalName) {
        this.rootView.post(() -> setAnimal(animalName));
    }

    public void postDistance(double distance) {
        this.distanceText.post(() -> updateDistance(distance));
    }

    public void postInterval(int intervalSeconds, int intervalType, int currentCycle,
                              int maxCycles, int limitValue, int displayValue, int unit) {
        this.rootView.post(() -> updateInterval(intervalSeconds, intervalType, currentCycle,
                maxCycles, limitValue, displayValue, unit));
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
        // Ignored unless the animal mode (6) is active.
        if (this.mode == 6) {
            // 65535 acts as "no match": an unknown name leaves the current bitmap unchanged. A
            // null name throws NullPointerException from the string switch.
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
        // -1 means no distance and hides the text. Other values are truncated, so 249.9 shows
        // "249m" in orange. Only values above 250 turn white; exactly 250 stays orange.
        if (distance == -1.0d) {
            if (this.distanceText.getVisibility() != 8) {
                this.distanceText.setVisibility(8);
            }
            return;
        }
        String str = (int) distance + "m";
        if (distance > 250.0d) {
            this.distanceText.setTextColor(-1);
        } else {
            this.distanceText.setTextColor(Color.parseColor("#ff5d37"));
        }
        this.distanceText.setText(str);
        if (this.distanceText.getVisibility() != 0) {
            this.distanceText.setVisibility(0);
        }
    }

    private void updateInterval(int value, int min, int step, int max, int current, int delta, int unit) {
        // The arguments are forwarded in the same order as postInterval received them; they are
        // only applied in mode 7.
        if (this.mode == 7) {
            this.intervalView.setValues(value, min, step, max, current, delta, unit);
        }
    }

    private void updateTitle(String title, int limit, int lowLimit) {
        // Title and limits are only applied in the speed-limit modes. The limit colors are opaque
        // red (-65536) and opaque blue (-16776961).
        if (this.mode == 1 || this.mode == 3 || this.mode == 2) {
            this.titleView.setTitle(title);
            this.speedLimitView.setLimit(limit, -65536);
            this.lowLimitView.setLimit(lowLimit, -16776961);
        }
    }

    private void setMode(int newMode) {
        // Repeating the same mode does nothing. A mode outside 0–10 still gets stored, but it
        // changes no visibility.
        if (this.mode != newMode) {
            this.mode = newMode;
            // Visibility values: 8 is GONE and 0 is VISIBLE.
            if (newMode == 0) {
                this.speedLimitView.setVisibility(8);
                this.lowLimitView.setVisibility(8);
                this.titleView.setVisibility(8);
                this.distanceText.setVisibility(8);
                this.imageView.setVisibility(8);
                this.animalView.setVisibility(8);
                this.intervalView.setVisibility(8);
            } else if (newMode != 1 && newMode != 3 && newMode != 2) {
                if (newMode == 4) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(0);
                    this.imageView.setImageResource(R.drawable.ic_danger);
                    this.animalView.setVisibility(8);
                    this.intervalView.setVisibility(8);
                } else if (newMode == 5 || newMode == 10) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(0);
                    this.imageView.setImageResource(R.drawable.ic_sky_eye);
                    this.animalView.setVisibility(8);
                    this.intervalView.setVisibility(8);
                } else if (newMode == 9) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(0);
                    this.imageView.setImageResource(R.drawable.ic_noise);
                    this.animalView.setVisibility(8);
                    this.intervalView.setVisibility(8);
                } else if (newMode == 6) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(8);
                    this.animalView.setVisibility(0);
                    this.intervalView.setVisibility(8);
                } else if (newMode == 7) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(8);
                    this.animalView.setVisibility(8);
                    this.intervalView.setVisibility(0);
                } else if (newMode == 8) {
                    this.speedLimitView.setVisibility(8);
                    this.lowLimitView.setVisibility(8);
                    this.titleView.setVisibility(8);
                    this.distanceText.setVisibility(0);
                    this.imageView.setVisibility(0);
                    this.imageView.setImageResource(R.drawable.ic_camera);
                    this.animalView.setVisibility(8);
                    this.intervalView.setVisibility(8);
                }
            } else {
                // Modes 1, 2 and 3 show the speed-limit panel. lowLimitView is left at whatever
                // visibility it already had.
                this.speedLimitView.setVisibility(0);
                this.titleView.setVisibility(0);
                this.distanceText.setVisibility(0);
                this.imageView.setVisibility(8);
                this.animalView.setVisibility(8);
                this.intervalView.setVisibility(8);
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
        // 0 is fully transparent, 1 translucent white and 2 translucent black; any other value
        // leaves the color unchanged.
        if (type == 0) {
            this.cardView.setCardBackgroundColor(0);
        } else if (type == 1) {
            this.cardView.setCardBackgroundColor(Color.parseColor("#CCffffff"));
        } else if (type == 2) {
            this.cardView.setCardBackgroundColor(Color.parseColor("#CC000000"));
        }
    }

    private void setScale(double scale) {
        // Resizes the panels but neither relayouts the window nor persists the value; postRefresh
        // applies the new size to an attached window.
        this.scale = (float) scale;
        updateSizes();
    }

    public void postCardBackground(int mode) {
        this.rootView.post(() -> setCardBackground(mode));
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
        // Only attaches when not already attached. Sizes are refreshed first so position and panel
        // sizes match the current screen.
        if (this.rootView != null && this.rootView.getWindowToken() == null) {
            updateSizes();
            addToWindow(this.rootView, this.layoutParams, 5);
        }
    }

    public final void addToWindow(View view, WindowManager.LayoutParams layoutParams, int mode) {
        WindowAdder.get(this.context).addView(view, layoutParams, mode);
    }

    public final void updateScreenSize() {
        Display display = this.windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }

    private void refreshLayout() {
        // updateViewLayout requires an attached view, so a refresh while detached is skipped.
        if (isAttached()) {
            updateSizes();
            this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
        }
    }

    public void postRefresh() {
        this.rootView.post(() -> refreshLayout());
    }

    public final void init() {
        String scaleStr = PreferenceManager.getDefaultSharedPreferences(this.context).getString("ANDROID_BACK_MODE_UI_SCALE", "0.8");
        StringBuilder sb = new StringBuilder();
        sb.append("init scale : ");
        sb.append(scaleStr);
        // The stored default "0.8" skips parsing and keeps the field's 0.8f; any unparsable value
        // also falls back to 0.8.
        if (!scaleStr.equals("0.8")) {
            try {
                if (scaleStr.startsWith(SCALE_PREFIX)) {
                    // The cut index must equal the length of SCALE_PREFIX (40 characters), so
                    // change both together; a value without the prefix is parsed as it stands.
                    scaleStr = scaleStr.substring(40);
                }
                this.scale = Float.parseFloat(scaleStr);
            } catch (Exception e) {
                e.printStackTrace();
                this.scale = 0.8f;
            }
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" scale : ");
        sb2.append(this.scale);
        // This order matters: the window manager must exist before updateScreenSize, and the
        // screen size must be known before initViews turns the saved fractions into pixel x and y.
        this.windowManager = (WindowManager) this.context.getSystemService("window");
        updateScreenSize();
        initViews();
        createAltLayoutParams();
    }

    private void dispatchClick(View view) {
        if (this.clickListener != null) {
            // The listener always receives ytClickLayout, whichever view was clicked.
            this.clickListener.onClick(this.ytClickLayout);
        }
    }

    @SuppressLint({"InflateParams"})
    public final void initViews() {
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
        // 392 is FLAG_NOT_FOCUSABLE | FLAG_KEEP_SCREEN_ON | FLAG_LAYOUT_IN_SCREEN, so the overlay
        // never takes key focus. Format 1 is RGBA_8888, gravity is top|start, and size is wrap
        // content.
        this.layoutParams.flags = 392;
        this.layoutParams.format = 1;
        this.layoutParams.gravity = 8388659;
        this.layoutParams.width = -2;
        this.layoutParams.height = -2;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Position is stored as "x,y" screen fractions; the default puts the overlay at the left
        // edge, 70% down. A stored value without a comma, or with a non-number, throws here
        // uncaught.
        String overlayPosition = sharedPreferences.getString("OVERLAY_POSITION", "0,0.7");
        this.posX = Float.parseFloat(overlayPosition.split(",")[0]);
        this.posY = Float.parseFloat(overlayPosition.split(",")[1]);
        // The color preference is read as a long and narrowed to int. It is posted, so it runs
        // once the root view is attached.
        postCardBackground((int) sharedPreferences.getLong("ANDROID_BACK_MODE_COLOR", 1));
        this.layoutParams.x = (int) (((float) this.screenWidth) * this.posX);
        this.layoutParams.y = (int) (((float) this.screenHeight) * this.posY);
        this.rootView.setOnTouchListener(new DragTouchListener());
    }

    public interface OverlayListener {
    }
}
