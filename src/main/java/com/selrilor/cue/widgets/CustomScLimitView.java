/*
 * Draws a single number inside a coloured ring, sized to the view's content area. setLimit stores
 * the number and ring colour, shows or hides the view, and requests a redraw. onLayout stores the
 * content size inside the padding, and onDraw draws the ring centred in it. onMeasure substitutes
 * a fixed 90 dp size for any dimension set to wrap_content.
 */
package com.selrilor.cue.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import util.DensityUtil;

public class CustomScLimitView extends View {

    public int width;
    public int height;

    public Paint ringPaint;
    public Paint textPaint;

    public int ringColor;
    /**
     * This value shows until setLimit is first called. A -1 passed to setLimit hides the view
     * instead of being stored.
     */
    public int limit = 50;

    public CustomScLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs);
    }

    public final void drawRing(Canvas canvas, int width, int height, int marginHeight ) {

        canvas.save();

        // r is half the shorter side. The centre adds the padding back, so the ring sits inside
        // the content area.
        int r = width > height ? height/2: width/2;

        int xCenter = getPaddingLeft() + width/2;
        int yCenter = getPaddingTop() + height/2;

        yCenter += marginHeight;

        // With r at 100, the stroke is 14 px wide on an 86 px circle. The ring therefore spans 79
        // to 93 px from the centre, with the white fill under it.
        int dp7 = r/7;
        ringPaint.setColor(0xffffffff);
        ringPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xCenter, yCenter, r-dp7, ringPaint);

        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(dp7);
        ringPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(xCenter, yCenter, r-dp7, ringPaint);

        String sValue = String.valueOf(limit);

        int min = 2;
        int textLen = sValue.length() > min ? sValue.length() : min;

        // Longer numbers get a smaller text size
        int ovalLen = 5 - (textLen - min);

        // A limit of 50 gives an ovalLen of 5 and a text size of 1.25 × 86 = 107.5 px; a limit of
        // 150 gives 0.5 × 172 = 86 px.
        float ratio = ovalLen / 8f;

        float textSize = ratio * (r-dp7) * 2f;
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xff000000);

        float textLead = textPaint.measureText(sValue) / 2f;
        float textHeight = (textPaint.descent() + textPaint.ascent()) / 2f;

        int x = (int) (xCenter - textLead);
        int y = (int) (yCenter - textHeight);

        canvas.drawText(sValue , x, y, textPaint);

        canvas.restore();
    }

    public final void initPaints(AttributeSet attrs) {

        ringColor = 0xffff0000;

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(0xffffffff);

        textPaint = new Paint();
        textPaint.setColor(0xff000000);
        // drawRing overwrites this size on each draw.
        textPaint.setTextSize(32);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setAntiAlias(true);
    }

    public void setLimit(int limit, int color) {

        // The same limit and color leave nothing to redraw on a shown view.
        if (limit == this.limit && ringColor == color && getVisibility() == VISIBLE){
            return;
        }

        // -1 hides the view and keeps the stored limit and colour.
        if (limit == -1){
            setVisibility(GONE);
        } else {

            this.limit = limit;
            this.ringColor = color;

            postInvalidate();

            // The redraw is requested before the view is shown. A hidden view with unchanged
            // values also gets past the check above and is shown again.
            if (getVisibility() != VISIBLE){
                setVisibility(VISIBLE);
            }
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRing(canvas, width, height, 0);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();

            width = getWidth() - paddingLeft - paddingRight;
            height = getHeight() - paddingTop - paddingBottom;

        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super's measurement stays in place when neither dimension is wrap_content; the branches
        // below only replace it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int desiredWidth = 90;

        int height_spec_mode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = 90;

        int w = DensityUtil.dpToPx(getContext(), desiredWidth);
        int h = DensityUtil.dpToPx(getContext(), desiredHeight);

        // Fall back to a fixed size for dimensions set to wrap_content
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT){
            setMeasuredDimension(w, h);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT){
            // When only one side wraps, the other side takes its size from the parent's spec,
            // whatever the spec's mode.
            setMeasuredDimension(w, heightSpecSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT){
            setMeasuredDimension(widthSpecSize, h);
        }

    }
}
