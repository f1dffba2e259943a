/*
 * Draws one line of text as a filled glyph run with an optional colored outline, sized to fit the
 * text. Every setter stores its value and calls refresh, which recomputes the wrap size from the
 * shared TextPaint and schedules a redraw, so style changes and size changes take the same path.
 * The constructor fills defaults in init before applyAttributes runs, so XML values override them
 * and fall back to them when absent. onDraw reuses one paint for both passes, switching it from
 * stroke to fill on each frame.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.selrilor.cue.R;

import util.DensityUtil;

public class CustomStrokeTextView extends View {
    public boolean drawSideLine = true;
    public TextPaint textPaint;
    /**
     * Color.WHITE here means no background fill, since onDraw skips drawColor for it.
     */
    public int backgroundColor;
    public int textColor;
    public int outStrokeColor;
    public float outStrokeWidth;
    public String text = "";

    public CustomStrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomStrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        applyAttributes(attrs);
    }

    public final void init() {
        text = "";
        outStrokeColor = Color.BLUE;//Default stroke text color
        textColor = Color.RED;//Default text color
        textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        setTextSize(DensityUtil.dpToPx(getContext(), 64));//Default text size
        // The outline width is a quarter of the text size: a 128 px size gives 32 px, which
        // updateSize then adds on each side of the measured text.
        setOutStrokeWidth(textPaint.getTextSize() * 0.25f);
    }

    private void setOutStrokeWidth(float outStrokeWidth) {
        this.outStrokeWidth = outStrokeWidth;
        refresh();
    }

    public final void applyAttributes(@Nullable AttributeSet attributeSet) {
        if(attributeSet != null) {
            // The numeric indices are positions in the R.styleable.CustomStrokeTextView array, so
            // reordering that array changes what each call reads.
            TypedArray arr = getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomStrokeTextView);
            try {
                setDrawSideLine(arr.getBoolean(1, true));
                // A missing string attribute gives null, which setText turns into an empty string.
                setText(arr.getString(5));
                setTextColor(arr.getColor(6, textColor));
                setTextSize(arr.getDimension(7, textPaint.getTextSize()));
                setOutStrokeColor(arr.getColor(2, outStrokeColor));
                // Defaults to white, which onDraw treats as no background.
                setBackgroundColor(arr.getColor(0, Color.WHITE));
                // The fallback is the width computed in init from the default text size, so a text
                // size read from XML just above does not rescale it.
                setOutStrokeWidth(arr.getDimension(3, outStrokeWidth));
                // The integer is an index into TextStyle (0 SIMPLE, 1 BOLD, 2 ITALIC, 3
                // BOLD_ITALIC); -1 means the attribute is absent, and the bold italic typeface
                // from init stays.
                int data = arr.getInt(4, -1);
                if(data != -1) {
                    TextStyle tStyle = TextStyle.values()[data];
                    if(tStyle.ordinal() == TextStyle.SIMPLE.ordinal())
                        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                    else if(tStyle.ordinal() == TextStyle.BOLD.ordinal())
                        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    else if(tStyle.ordinal() == TextStyle.ITALIC.ordinal())
                        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                    else if(tStyle.ordinal() == TextStyle.BOLD_ITALIC.ordinal())
                        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));

                }
            }
            finally {
                // Recycled in finally so the TypedArray is returned even if a setter throws.
                arr.recycle();
            }
        }
    }

    /**
     * Called by every setter, including from init during construction, before the view has layout
     * params.
     */
    public final void refresh() {
        updateSize();
        postInvalidate();
    }

    public final void updateSize() {
        //The textwidth with space between Strokes
        int tw = (int) (textPaint.measureText(text) + outStrokeWidth * 2);
        int th = (int) (textPaint.descent() + -textPaint.ascent());
        if(getWidth() != tw || getHeight() != th) {
            // Before layout params exist the size can only go into the measured dimension;
            // afterwards a view that wraps its text on both sides is measured again, and any other
            // size its layout params give is kept.
            if(getLayoutParams() == null)
                setMeasuredDimension(tw, th);
            else if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                    getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
                requestLayout();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(backgroundColor != Color.WHITE)
            canvas.drawColor(backgroundColor);
        //Calculate Area
        int tw = (int) (getWidth()/2 - textPaint.measureText(text)/2);
        // Baseline that centers the ascent-to-descent box vertically: height 75, ascent -60 and
        // descent 15 give 37 + 22.5, truncated to 59.
        int th = (int) (getHeight()/2 - (textPaint.descent() + textPaint.ascent())/2);
        // The outline is drawn first and the fill on top, so the fill covers the inner half of the
        // stroke and only the outer half shows as a border.
        if(drawSideLine) {
            //Draw Out Stroke
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(outStrokeWidth);
            textPaint.setColor(outStrokeColor);
            canvas.drawText(text, tw, th, textPaint);
        }
        //Draw Inner Text
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        textPaint.setColor(textColor);
        canvas.drawText(text, tw, th, textPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            // A changed frame triggers a size check, which can request another layout when the
            // view wraps its content and the text box differs.
            updateSize();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w_default = DensityUtil.dpToPx(getContext(), 60);
        int h_default = DensityUtil.dpToPx(getContext(), 60);

        // Both sides wrapping gives the same text box as updateSize; one side wrapping gives that
        // side a 60 dp default and keeps the other spec size; otherwise the size from
        // super.onMeasure stays.
        if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            setMeasuredDimension((int) (textPaint.measureText(text) + outStrokeWidth * 2),
                    (int) (textPaint.descent() + -textPaint.ascent()));
        }
        else if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(w_default, heightSize);
        }
        else if(getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, h_default);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        refresh();
    }

    public void setDrawSideLine(boolean value) {
        drawSideLine = value;
        refresh();
    }

    public void setOutStrokeColor(int color) {
        outStrokeColor = color;
        refresh();
    }

    public void setText(@Nullable String text) {
        // Equal text returns without a refresh; a null argument never equals a String, so it falls
        // through and becomes empty.
        if(this.text.equals(text))
            return;
        if(text == null)
            text = "";
        this.text = text;
        refresh();
    }

    public void setTextColor(int textColor) {
        // An unchanged color skips the redraw.
        if(this.textColor == textColor)
            return;
        this.textColor = textColor;
        refresh();
    }

    /**
     * Text size changes both the measured width and height, so the refresh may lead to a new
     * layout.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        refresh();
    }

    public enum TextStyle {
        SIMPLE, BOLD, ITALIC, BOLD_ITALIC
    }
}
