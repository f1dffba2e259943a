/*
 * A tab entry that inflates its own layout and keeps the icon and a background image as public
 * fields. setSelect shows the background when selected and uses GONE otherwise, so it takes no
 * layout space.
 */
package com.selrilor.cue.omnie.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrilor.cue.R;

public class TabItemView extends FrameLayout {

    public ImageView icon;
    public ImageView background;

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The constructor calls this, and it must run before any setter, because icon and background
     * stay null until findViewById fills them.
     */
    public void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.layout_tab_item, this);
        icon = findViewById(R.id.igv);
        background = findViewById(R.id.igv_bg);
    }

    public void setImage(int id) {
        icon.setImageResource(id);
    }

    public void setImageVisibility(int visible) {
        icon.setVisibility(visible);
    }

    public void setSelect(boolean isSelection) {
        if (isSelection) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
    }
}
