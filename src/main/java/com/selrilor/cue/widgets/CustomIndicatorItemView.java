/*
 * Card used as one indicator mark, whose width animates between a wide selected state and a narrow
 * unselected one. setSelectItem picks the target width and colour. animateWidth runs a 500 ms
 * decelerating animation, and applyWidth writes each frame into the layout params and requests a
 * new layout.
 */
package com.selrilor.cue.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.cardview.widget.CardView;

import util.DensityUtil;

public class CustomIndicatorItemView extends CardView {

    public boolean initialized;
    public boolean selected;

    public ValueAnimator widthAnimator;

    private void applyWidth(ValueAnimator scaleAnimator) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int value = (int) scaleAnimator.getAnimatedValue();
        layoutParams.width = value;
        // The height is pinned to 8 dp on every frame, so only the width changes.
        layoutParams.height = DensityUtil.dpToPx(getContext(), 8);
        requestLayout();
    }

    public final void animateWidth(int from, int to){

        // A running animation is cancelled first, so two animators never write the width at once.
        if (widthAnimator != null){
            widthAnimator.cancel();
        }

        widthAnimator = ValueAnimator.ofInt(from, to);
        widthAnimator.setDuration(500);
        widthAnimator.setInterpolator(new DecelerateInterpolator());
        widthAnimator.addUpdateListener(valueAnimator -> {

            applyWidth(valueAnimator);

        });
        widthAnimator.start();

    }

    public void setSelectItem(boolean selected) {

        // The first call always applies, even when passed false, because initialized starts false.
        // Later calls with an unchanged state do nothing.
        if (initialized && this.selected == selected) {
            return;
        }

        initialized = true;

        this.selected = selected;

        if (this.selected) {
            // The animation starts from the current width. Before the first layout that width is
            // 0, so the item grows from nothing to 20 dp.
            animateWidth(getWidth(), DensityUtil.dpToPx(getContext(), 20));
            setCardBackgroundColor(0xffffffff);

        } else {
            animateWidth(getWidth(), DensityUtil.dpToPx(getContext(), 8));
            setCardBackgroundColor(0xff353535);
        }

    }

    public CustomIndicatorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
