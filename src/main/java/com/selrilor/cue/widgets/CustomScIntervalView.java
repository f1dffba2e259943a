/*
 * Draws a seconds label in a rounded bar above a ring chart, with one or two numbered counters in
 * the ring's middle. setValues stores all inputs and asks for a redraw. onLayout splits the
 * content height into a top quarter for the label and the rest for the chart, and builds the
 * label's outline. onDraw draws the label, then the ring. The ring shows firstValue and
 * secondValue as shares of total, and the counters show leftValue and, when it is positive,
 * rightValue.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import ui.Colors;

public class CustomScIntervalView extends View {

    public int width;
    public int height;
    public int labelHeight;
    public int chartHeight;
    public int secondValue;
    public int seconds;
    public int total;
    public int firstValue;
    public int color;

    public final Paint paint = new Paint();
    public final TextPaint textPaint = new TextPaint();
    public final Path path = new Path();
    public final RectF bounds = new RectF();

    /**
     * Both stay -1 until setValues is called, and a value of zero or less is never drawn as a
     * counter.
     */
    public int leftValue = -1;
    public int rightValue = -1;


    public CustomScIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * marginHeight moves the centre down below the label. With width 300 and chart height 240, r
     * is 120 and the inner radius is 80.
     */
    public final void drawRing(Canvas canvas, int width, int height, int marginHeight ) {

        int xCenter = width/2;
        int yCenter = height/2;

        yCenter += marginHeight;

        int r = width > height ? height/2: width/2;

        int innerRadius = r * 2 / 3;

        // A zero total skips the arcs, so the divisions below never run on it. A zero firstValue
        // also leaves no ring.
        if (total != 0 && firstValue != 0) {

            canvas.save();

            // Cut out the inner circle so the arcs form a ring
            Path path = new Path();
            path.addCircle(xCenter, yCenter, innerRadius, Path.Direction.CW);
            canvas.clipPath(path, Region.Op.DIFFERENCE);

            bounds.set(xCenter - r, yCenter - r,xCenter + r, yCenter + r);
            paint.setColor(Colors.BACKGROUND_COLOR);
            // An angle of -270 equals 90 degrees, the bottom of the circle, so each arc starts at
            // the bottom and sweeps clockwise. The full background circle goes first, and the
            // inner clip turns each wedge into a ring segment.
            canvas.drawArc(bounds, -270, 360, true, paint);

            // The cast makes the division floating-point: 30 of 120 gives 90 degrees.
            float sweepAngle1 = (float) firstValue / total * 360f;
            paint.setColor(Colors.FIRST_COLOR);
            canvas.drawArc(bounds, -270, sweepAngle1, true, paint);

            float sweepAngle2 = (float) secondValue / total * 360f;
            paint.setColor(color);
            // The second arc is drawn on top of the first from the same start, so where it is
            // shorter, the first colour shows past its end.
            canvas.drawArc(bounds, -270, sweepAngle2, true, paint);

            // Removes the inner clip, so the counters can draw inside the hole.
            canvas.restore();

        }

        // A positive right value shows two counters side by side; otherwise only the left one is
        // drawn, and only if it is positive.
        if (rightValue > 0) {
            drawCounters(canvas, xCenter, yCenter, innerRadius);
        } else {
            drawLeftCounter(canvas, xCenter, yCenter, innerRadius);
        }

    }

    public final void drawLeftCounter(Canvas canvas, int xCenter, int yCenter, int bigRadius) {

        if (leftValue <= 0){
            return;
        }

        // The single counter fills 90% of the hole.
        drawCounter(canvas, xCenter, yCenter, bigRadius*9/10, 0xFFFF0000, leftValue);

    }

    /**
     * bigRadius is the outer limit. The fill and the stroke both use radius bigRadius -
     * bigRadius/7, and the stroke is centred on that edge.
     */
    public final void drawCounter(Canvas canvas, int xCenter, int yCenter, int bigRadius, int color, int value) {

        canvas.save();

        int dp7 = bigRadius/7;
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xCenter, yCenter, bigRadius-dp7, paint);

        paint.setColor(color);
        paint.setStrokeWidth(dp7);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(xCenter, yCenter, bigRadius-dp7, paint);

        String sValue = String.valueOf(value);

        int min = 2;
        // Values shorter than two characters are sized as two, so 5 and 50 share a text size.
        int textLen = sValue.length() > min ? sValue.length() : min;

        // Longer numbers get a smaller text size
        int ovalLen = 5 - (textLen - min);

        // Two characters give an ovalLen of 5 and a text size of 1.25 × the circle radius; three
        // characters give 4, which is 1.0 ×.
        float ratio = ovalLen / 8f;

        float textSize = ratio * (bigRadius-dp7) * 2f;
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xff000000);

        float textLead = textPaint.measureText(sValue) / 2f;
        // ascent is negative, so half of descent plus ascent is negative. Subtracting it lowers
        // the baseline so the glyphs sit centred on yCenter.
        float textHeight = (textPaint.descent() + textPaint.ascent()) / 2f;

        int x = (int) (xCenter - textLead);
        int y = (int) (yCenter - textHeight);

        canvas.drawText(sValue , x, y, textPaint);

        canvas.restore();

    }

    public final void drawCounters(Canvas canvas, int xCenter, int yCenter, int bigRadius) {

        if (leftValue <= 0 && rightValue <= 0){
            return;
        }

        // Each counter gets half of 90% of the inner radius and is centred that far to either
        // side. An inner radius of 80 gives 36, so the circles sit at xCenter ± 36 and meet at the
        // centre.
        bigRadius = bigRadius*9/10/2;

        drawCounter(canvas, xCenter - bigRadius, yCenter, bigRadius, 0xFFFF0000, leftValue);
        drawCounter(canvas, xCenter + bigRadius, yCenter, bigRadius, 0xFF0000FF, rightValue);

    }

    public final void drawLabel(Canvas canvas, int width, int height) {

        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        if (path != null) {
            canvas.drawPath(path, paint);
        }

        int xCenter = width/2;
        int yCenter = height/2;

        // The text is 60% of the label height; a seconds value of 30 shows as 30s.
        float textSize = (float)height*0.6f;
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xffffffff);

        String sValue = seconds + "s";

        float textLead = textPaint.measureText(sValue) / 2f;
        float textHeight = (textPaint.descent() + textPaint.ascent()) / 2f;

        int x = (int) (xCenter - textLead);
        int y = (int) (yCenter - textHeight);

        canvas.drawText(sValue, x, y, textPaint);

        canvas.restore();
    }

    public final void initPaints() {

        paint.setAntiAlias(true);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

    }

    public void setValues(int leftValue, int secondValue, int seconds, int total, int firstValue, int color, int rightValue){

        this.leftValue = leftValue;
        this.total = total;
        this.firstValue = firstValue;
        this.color = color;
        this.secondValue = secondValue;
        this.seconds = seconds;
        this.rightValue = rightValue;

        // postInvalidate lets setValues be called from any thread.
        postInvalidate();

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The label is drawn first, in the top band; the ring is offset by labelHeight to sit
        // below it.
        drawLabel(canvas, width, labelHeight);

        drawRing(canvas, width, chartHeight, labelHeight);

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

            // For example, a content height of 400 gives a 100 px label band and a 300 px chart.
            labelHeight = height/4;
            chartHeight = height - labelHeight;

            // The corner radius is a quarter of the label height, which is 25 px for a 100 px
            // band. The outline is inset 2 px from each edge.
            int margin = labelHeight/2/2;
            int xEnd = width - 2;
            int backgroundHeight = labelHeight;
            int yEnd = backgroundHeight - 2;

            // Rounded rectangle behind the seconds label
            path.reset();
            path.moveTo(2, margin+2);
            path.quadTo(2, 2, margin+2, 2);
            path.lineTo(xEnd-margin, 2);
            path.quadTo(xEnd, 2, xEnd, margin+2);
            path.lineTo(xEnd, yEnd-margin);
            path.quadTo(xEnd, yEnd, xEnd-margin, yEnd);
            path.lineTo(margin+2, yEnd);
            path.quadTo(2, yEnd, 2, yEnd-margin);
            path.lineTo(2, margin+2);

        }
    }

}
