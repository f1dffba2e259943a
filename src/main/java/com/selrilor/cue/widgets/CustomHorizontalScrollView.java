package com.selrilor.cue.widgets;

import android.widget.HorizontalScrollView;

import l3.c_2;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    public c_2 changeConsumer;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Every scroll change calls the consumer with null; an exception from it is printed and
        // dropped so scrolling goes on.
        if (changeConsumer != null){
            try {
                changeConsumer.accept(null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void setChangeConsumer(c_2 changeConsumer) {
        this.changeConsumer = changeConsumer;
    }

    protected CustomHorizontalScrollView() {
        super(null);
    }
}
