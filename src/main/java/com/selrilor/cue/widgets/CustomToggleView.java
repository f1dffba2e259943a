/*
 * Wraps an inflated card layout as an on/off switch: clicking the card flips selected, notifies
 * the listener and restyles the children. refreshState is the single place that maps the flag to
 * colors, alphas and visibility, and init calls it once so the views match the default selected
 * state.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.selrilor.cue.R;

public class CustomToggleView extends LinearLayout {

    public boolean selected = true;

    public CardView cardView;
    public FrameLayout backFrame, lineFrame;
    public ImageView imageView;
    public TextView textView;

    public OnValueChangeListener listener;

    public CustomToggleView(Context context) {
        super(context);
        init(context, null);
    }

    private void onCardClick(View view) { toggle(); }

    public void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.layout_toggle_view, this);

        cardView = findViewById(R.id.cv_main);
        cardView.setOnClickListener(this::onCardClick);
        backFrame = findViewById(R.id.fl_back);
        lineFrame = findViewById(R.id.fl_line);
        imageView = findViewById(R.id.igv);
        textView = findViewById(R.id.txv);

        // Attributes are read only when a set is passed; index 1 is the label and index 0 the
        // image resource.
        if(attrs != null) {
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.CustomToggleView);
            try {
                setText(arr.getString(1));
                setImage(arr.getResourceId(0, -1));
            }
            finally {
                arr.recycle();
            }
        }
        refreshState();
    }

    public final void refreshState() {
        if(selected) {
            cardView.setCardBackgroundColor(Color.WHITE);
            backFrame.setVisibility(VISIBLE);
            imageView.setImageAlpha(255);
            textView.setTextColor(Color.WHITE);
            textView.setAlpha(1.0f);
            lineFrame.setVisibility(INVISIBLE);

        }
        else {
            // Unselected: a grey card, the line frame shown instead of the back frame, and the
            // image and label dimmed to alphas of 80 of 255 and 0.4.
            cardView.setCardBackgroundColor(Color.parseColor("#535353"));
            backFrame.setVisibility(INVISIBLE);
            imageView.setImageAlpha(80);
            textView.setTextColor(Color.WHITE);
            textView.setAlpha(0.4f);
            lineFrame.setVisibility(VISIBLE);
        }
    }

    public void toggle() {
        selected = !selected;
        // The listener runs before refreshState, so it gets the new value while the views still
        // show the old state.
        if(listener != null)
            listener.onValueChanged(selected);
        refreshState();
    }

    public void setImage(int imageId) {
        // -1 is the fallback from the attribute read in init and keeps the current image.
        if(imageId != -1)
            imageView.setImageResource(imageId);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike toggle, this does not call the listener.
     */
    public void setSelect(boolean select) {
        selected = select;
        refreshState();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public interface OnValueChangeListener {
        void onValueChanged(boolean value);
    }
}
