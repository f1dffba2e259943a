/*
 * Shows three grey dots that pulse one after another as a loading indicator. init builds the dots
 * in a horizontal row, creates one pulse animator per dot, and sets up a repeating cycle animator
 * whose integer value picks which pulse to start. The cycle value is used as an index into
 * animators, so the list must stay in the same order as the dots. The cycle runs only while the
 * view is visible: setVisibility starts or cancels it, and attach and detach resume or pause it.
 */
package com.selrilor.cue.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import util.DensityUtil;

public class CustomDotsView extends FrameLayout {

    public LinearLayout container;

    public int dotMargin;

    public int dotRadius;

    public ValueAnimator cycleAnimator;

    /**
     * Holds one pulse per dot, in the order the dots were added, so index 0 is the darkest dot.
     */
    public final List<Animator> animators = new ArrayList<>();

    public CustomDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Applies the same factor to both axes, which keeps each dot round while it scales.
     */
    public static void applyScale(View child, ValueAnimator scaleAnimator) {
        final Float value = (Float) scaleAnimator.getAnimatedValue();
        child.setScaleX(value);
        child.setScaleY(value);
    }

    public final ValueAnimator createPulse(final View dot) {
        // The pulse grows from 0.5 to 0.7 scale in 333 ms, then repeats once in reverse. One start
        // therefore lasts about 666 ms and ends back at 0.5, the resting scale set in init.
        final ValueAnimator animator = ValueAnimator.ofFloat(.5f, .7f);
        animator.addUpdateListener(animator1 -> applyScale(dot, animator1));

        animator.setDuration(333);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    public final void init(AttributeSet attrs) {

        container = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);

        // Emptied before the three new pulses are added, so indices 0 to 2 refer to these dots.
        animators.clear();
        dotRadius = DensityUtil.dpToPx(getContext(), 10);
        dotMargin = DensityUtil.dpToPx(getContext(), 5);

        CardView dot1 = new CardView(getContext());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                dotRadius * 2, dotRadius * 2);
        layoutParams1.setMargins(dotMargin,dotMargin,dotMargin,dotMargin);
        dot1.setLayoutParams(layoutParams1);
        dot1.setScaleX(.5f);
        dot1.setScaleY(.5f);
        dot1.setCardBackgroundColor(0xff707070);
        dot1.setCardElevation(0f);
        dot1.setRadius(dotRadius);
        container.addView(dot1);
        animators.add(createPulse(dot1));

        CardView dot2 = new CardView(getContext());
        // dot2 and dot3 reuse the same LayoutParams object, so all three dots share size and
        // margins, and a change to that object affects each of them.
        dot2.setLayoutParams(layoutParams1);
        dot2.setScaleX(.5f);
        dot2.setScaleY(.5f);
        dot2.setCardBackgroundColor(0xffAAAAAA);
        dot2.setCardElevation(0f);
        dot2.setRadius(dotRadius);
        container.addView(dot2);
        animators.add(createPulse(dot2));

        CardView dot3 = new CardView(getContext());
        dot3.setLayoutParams(layoutParams1);
        dot3.setScaleX(.5f);
        dot3.setScaleY(.5f);
        dot3.setCardBackgroundColor(0xffD3D3D3);
        dot3.setCardElevation(0f);
        dot3.setRadius(dotRadius);
        container.addView(dot3);
        animators.add(createPulse(dot3));

        // Any earlier cycle is cancelled before the field is overwritten.
        if (cycleAnimator != null) {
            cycleAnimator.cancel();
        }

        // Steps through the dot indices, starting each dot's pulse in turn
        cycleAnimator = ValueAnimator.ofInt(0, 3);
        // An integer animator over 1000 ms with linear timing yields 0 in the first third, 1 in
        // the second and 2 in the last, and reaches 3 only at the end. Pulses therefore start
        // about 333 ms apart.
        cycleAnimator.addUpdateListener(animation -> startDot(animation));

        cycleAnimator.setRepeatMode(ValueAnimator.RESTART);
        cycleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        cycleAnimator.setDuration(1000);
        cycleAnimator.setInterpolator(new LinearInterpolator());

    }

    private void startDot(ValueAnimator animator) {
        final int position = (int) animator.getAnimatedValue();
        // Index 3 has no dot; it only marks the end of a cycle. The update runs every frame, so a
        // pulse already running in its window is left to finish.
        if (position != 3 && !animators.get(position).isStarted()){
            animators.get(position).start();
        }
    }

    /**
     * Starting is left to callers; init only builds the cycle and does not run it.
     */
    public final void startCycle(){
        if (cycleAnimator != null){
            cycleAnimator.start();
        }
    }

    public final void stopCycle(){
        if (cycleAnimator != null){
            cycleAnimator.cancel();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Every visibility change passes through here, so a hidden or gone view stops stepping
        // through pulses. The cycle is switched before the visibility itself changes.
        if (visibility == View.VISIBLE){
            startCycle();
        } else {
            stopCycle();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Continues a cycle that onDetachedFromWindow paused. resume has no effect on an animator
        // that is not paused.
        cycleAnimator.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A running cycle is paused while the view is off its window, so it holds neither the view
        // nor its context, and goes on once the view is attached again.
        cycleAnimator.pause();
        super.onDetachedFromWindow();
    }

}
