/*
 * Horizontal scroll view that reports every scroll position change to an optional consumer, set
 * through setChangeConsumer.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import consumer.CallDelayConsumer;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    public CallDelayConsumer changeConsumer;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The consumer receives null, so it learns only that scrolling happened, not the offsets.
        // Any exception it throws is printed, and the scroll still proceeds.
        if (changeConsumer != null){
            try {
                changeConsumer.accept(null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void setChangeConsumer(CallDelayConsumer changeConsumer) {
        this.changeConsumer = changeConsumer;
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
