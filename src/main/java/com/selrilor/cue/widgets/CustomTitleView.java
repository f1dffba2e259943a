/*
 * Draws a filled rounded rectangle with a centered white title, and the fill color depends on the
 * title text. onLayout stores the padded content size, onDraw passes it to drawTitle, and setTitle
 * only picks the color and schedules a redraw. Until a layout with a changed frame has run, the
 * stored size is zero and nothing visible is drawn.
 */
package com.selrilor.cue.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import util.DensityUtil;

public class CustomTitleView extends View {

    public int viewWidth, viewHeight;
    public Paint fillPaint, textPaint;
    public int titleColor;
    public String title = "";

    public CustomTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Default Settings
        titleColor = 0xFFFD7463;
        initPaints(attrs);
    }

    public final void drawTitle(Canvas canvas,int width,int height) {

        canvas.save();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(titleColor);
        // The corner radius is a quarter of the height and the shape is inset 2 px on each side:
        // width 180 and height 60 give r 15 and x from 2 to 178.
        int r=height/4;
        int stroke=2;
        float x=0+stroke;
        float y=0;
        float w=x+width-2*stroke;
        float h=y+height;

        // Each side is a straight line and each corner a quadratic curve whose control point is
        // the rectangle's corner.
        Path path = new Path();
        path.moveTo(x,y+r);

        path.quadTo(x, y, x+r, y);
        path.lineTo(w-r, y);

        path.quadTo(w, y, w, y+r);
        path.lineTo(w, h-r);

        path.quadTo(w, h, w-r, h);
        path.lineTo(x+r, h);

        path.quadTo(x, h, x, h-r);
        path.lineTo(x, y+r);

        canvas.drawPath(path, fillPaint);

        // The horizontal center used to center the text.
        int centerX=width/2;

        //draw title
        textPaint.setTextSize(height * 0.6f);
        textPaint.setColor(Color.WHITE);
        float tw = centerX - textPaint.measureText(title) / 2;
        // ascent is negative, so the baseline sits below the middle by half the ascent: height 60
        // and ascent -33 give 30 + 16.5, truncated to 46.
        float th = (int)(height/2 - textPaint.ascent()/2);
        canvas.drawText(title, (int)tw, (int)th, textPaint);

        canvas.restore();
    }

    public final void initPaints(@Nullable AttributeSet attrs) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);


        fillPaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(32);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setAntiAlias(true);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //----------- Main area ---------------
        drawTitle(canvas, viewWidth, viewHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            int paddingLeft = getPaddingLeft() ;
            int paddingTop = getPaddingTop() ;
            int paddingBottom = getPaddingBottom();
            int paddingRight = getPaddingRight();

            // These sizes exclude padding, while drawTitle draws from the canvas origin.
            viewWidth = getWidth() - paddingLeft - paddingRight;
            viewHeight = getHeight() - paddingTop - paddingBottom;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w_default = DensityUtil.dpToPx(getContext(), 90);
        int h_default = DensityUtil.dpToPx(getContext(), 30);

        // Both sides wrapping gives a 90 by 30 dp default; one side wrapping gives that side its
        // default and keeps the other spec size; otherwise super's size stays.
        if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            setMeasuredDimension(w_default, h_default);
        }
        else if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(w_default, heightSize);
        }
        else if(getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, h_default);
        }
    }


    public void setTitle(String title) {
        // An equal title returns early, so the color is not recomputed.
        if (title.equals(this.title))
            return;

        // Two specific titles get the alternate fill, and any other title gets the same default
        // the constructor sets.
        if(title.equals("流動式"))
            titleColor = 0xFFFFA805;
        else if(title.equals("區間測速"))
            titleColor = 0xFFFFA805;
        else
            titleColor = 0xFFFD7463;

        this.title = title;
        // Only a redraw is needed because the measured size does not depend on the title.
        postInvalidate();
    }



}
