/*
 * Builds a panel of five road-type toggles and sends each change to the overlay plugin as a named
 * reminder setting. Each toggle callback first runs the optional delay consumer, then sends its
 * setting key with the new state. initViews creates the toggles once and places them through
 * relayout, which can be called again for another orientation and re-parents the same five views.
 * syncState hides them, asks the plugin for the stored settings, and shows them again only after
 * the reply has been applied.
 */
package com.selrilor.cue.omnie.control.filter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrilor.cue.R;
import com.selrilor.cue.widgets.CustomToggleView;

import io.flutter.plugin.common.MethodChannel;

import app.music.plugin.OverlayPlugin;

import consumer.CallDelayConsumer;

public class FilterView extends FrameLayout {

    // 一般平面道路
    public CustomToggleView normalRoad;
    // 一般高架道路
    public CustomToggleView elevatedRoad;
    // 省道快速道路
    public CustomToggleView provincialExpressway;
    // 國道高速公路(地面)
    public CustomToggleView highway;
    // 國道高架道路
    public CustomToggleView highwayElevated;

    /**
     * Horizontal wrapper centered in this view. In landscape it holds the toggles directly;
     * otherwise it holds the two columns.
     */
    public LinearLayout container;
    /**
     * Vertical column that holds the first three toggles outside landscape.
     */
    public LinearLayout leftColumn;
    /**
     * Vertical column that holds the last two toggles outside landscape.
     */
    public LinearLayout rightColumn;
    /**
     * Optional hook run before each setting change; null turns it off.
     */
    public CallDelayConsumer callDelayConsumer;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Reads the field once, so the null check and the call use the same reference. The consumer
     * gets null as its argument, and any exception it throws is printed and swallowed, so the
     * caller's plugin notification still runs.
     */
    public void runCallDelay() {
        CallDelayConsumer consumer = callDelayConsumer;
        if (consumer != null) {
            try {
                consumer.accept(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The notify methods differ only in their key, and each key must match a case parsed in
     * syncState, or the toggle's state is never restored.
     */
    private void notifySimpleRoad(boolean isOn) {
        runCallDelay();
       OverlayPlugin.getInstance().setSettingRemind("EVENT_REMIND_SIMPLE_ROAD", isOn);
    }

    private void notifyElevatedRoad(boolean isOn) {
        runCallDelay();
        OverlayPlugin.getInstance().setSettingRemind("EVENT_REMIND_ELEVATED_ROAD", isOn);
    }

    private void notifyProvincialExpressway(boolean isOn) {
        runCallDelay();
        OverlayPlugin.getInstance().setSettingRemind("EVENT_REMIND_PROVINCIAL_EXPRESSWAY", isOn);
    }

    private void notifyHighwaySurface(boolean isOn) {
        runCallDelay();
        OverlayPlugin.getInstance().setSettingRemind("EVENT_REMIND_HIGHWAY_SURFACE", isOn);
    }

    private void notifyHighwayElevated(boolean isOn) {
        runCallDelay();
        OverlayPlugin.getInstance().setSettingRemind("EVENT_REMIND_HIGHWAY_ELEVATED", isOn);
    }

    /**
     * Every container is emptied first because a view that already has a parent cannot be added to
     * another, so a second call would otherwise throw IllegalStateException. In landscape all five
     * toggles sit in one row. Any other orientation puts normal, elevated and provincial in the
     * left column and the two highway toggles in the right.
     */
    public void relayout(int orientation) {
        leftColumn.removeAllViews();
        rightColumn.removeAllViews();
        container.removeAllViews();
        // Also detaches the container from this view so it can be added back below.
        removeAllViews();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            container.addView(normalRoad);
            container.addView(elevatedRoad);
            container.addView(provincialExpressway);
            container.addView(highway);
            container.addView(highwayElevated);
            addView(container);

        } else {
            leftColumn.addView(normalRoad);
            leftColumn.addView(elevatedRoad);
            leftColumn.addView(provincialExpressway);

            rightColumn.addView(highway);
            rightColumn.addView(highwayElevated);

            container.addView(leftColumn);
            container.addView(rightColumn);
            addView(container);
        }
    }

    public void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.layout_filter, this);

        container = new LinearLayout(getContext());
        // The container centers itself in this FrameLayout, and each column centers within the
        // container through its own gravity.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);

        leftColumn = new LinearLayout(getContext());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        left.gravity = Gravity.CENTER;
        leftColumn.setLayoutParams(left);
        leftColumn.setOrientation(LinearLayout.VERTICAL);

        rightColumn = new LinearLayout(getContext());
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        right.gravity = Gravity.CENTER;
        rightColumn.setLayoutParams(right);
        rightColumn.setOrientation(LinearLayout.VERTICAL);

        // Each listener is a method reference, so a change goes to the notify method that carries
        // this toggle's key.
        normalRoad = new CustomToggleView(getContext());
        normalRoad.setText("一般平面道路");
        normalRoad.setImage(R.drawable.ic_traffic_light);
        normalRoad.setOnValueChangeListener(this::notifySimpleRoad);

        elevatedRoad = new CustomToggleView(getContext());
        elevatedRoad.setText("一般高架道路");
        elevatedRoad.setImage(R.drawable.ic_road_elevated);
        elevatedRoad.setOnValueChangeListener(this::notifyElevatedRoad);

        provincialExpressway = new CustomToggleView(getContext());
        provincialExpressway.setText("省道快速道路");
        provincialExpressway.setImage(R.drawable.ic_provincial_expressway);
        provincialExpressway.setOnValueChangeListener(this::notifyProvincialExpressway);

        highway = new CustomToggleView(getContext());
        highway.setText("國道高速公路");
        highway.setImage(R.drawable.ic_highway);
        highway.setOnValueChangeListener(this::notifyHighwaySurface);

        highwayElevated = new CustomToggleView(getContext());
        highwayElevated.setText("國道高架道路");
        highwayElevated.setImage(R.drawable.ic_highway_elevated);
        highwayElevated.setOnValueChangeListener(this::notifyHighwayElevated);

        // This comes last because relayout adds the toggles, which are still null until the lines
        // above create them.
        int orientation = getResources().getConfiguration().orientation;
        relayout(orientation);
    }

    /**
     * The toggles become INVISIBLE, keeping their space, until a successful reply sets their
     * state. With no plugin instance, or on error or notImplemented, they stay hidden.
     */
    public void syncState() {
        normalRoad.setVisibility(INVISIBLE);
        elevatedRoad.setVisibility(INVISIBLE);
        provincialExpressway.setVisibility(INVISIBLE);
        highway.setVisibility(INVISIBLE);
        highwayElevated.setVisibility(INVISIBLE);
        if (OverlayPlugin.getInstance() == null)
            return;

        OverlayPlugin.getInstance().getSettingRemind(new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                // entries look like "KEY(true)" joined by "&"
                String[] remindSet = o.toString().split("&");
                // Example: the reply
                // "EVENT_REMIND_SIMPLE_ROAD(true)&EVENT_REMIND_HIGHWAY_SURFACE(false)" selects
                // normalRoad and deselects highway. Empty pieces, such as one left by a trailing
                // "&", are skipped.
                for (String remind : remindSet) {
                    if (remind == null || remind.length() == 0)
                        continue;
                    String setting = remind.substring(0, remind.indexOf("("));
                    // Takes the text between the first "(" and the last character, so "KEY(true)"
                    // gives "true". Any other value counts as off.
                    boolean isChecked = remind.substring(remind.indexOf("(") + 1, remind.length() - 1).equals("true");
                    // Keys not listed here are ignored, and a toggle whose key is absent keeps its
                    // current selection.
                    switch (setting) {
                        case "EVENT_REMIND_SIMPLE_ROAD":
                            normalRoad.setSelect(isChecked);
                            break;
                        case "EVENT_REMIND_ELEVATED_ROAD":
                            elevatedRoad.setSelect(isChecked);
                            break;
                        case "EVENT_REMIND_PROVINCIAL_EXPRESSWAY":
                            provincialExpressway.setSelect(isChecked);
                            break;
                        case "EVENT_REMIND_HIGHWAY_SURFACE":
                            highway.setSelect(isChecked);
                            break;
                        case "EVENT_REMIND_HIGHWAY_ELEVATED":
                            highwayElevated.setSelect(isChecked);
                            break;
                    }
                }

                // Shown only after the whole reply has been applied.
                normalRoad.setVisibility(VISIBLE);
                elevatedRoad.setVisibility(VISIBLE);
                provincialExpressway.setVisibility(VISIBLE);
                highway.setVisibility(VISIBLE);
                highwayElevated.setVisibility(VISIBLE);
            }

            @Override
            public void error(String s, String s1, Object o) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * May be null, which makes runCallDelay do nothing.
     */
    public void setCallDelayConsumer(CallDelayConsumer callDelayConsumer) {
        this.callDelayConsumer = callDelayConsumer;
    }
}
