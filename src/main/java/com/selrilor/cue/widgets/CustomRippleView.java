/*
 * Draws concentric filled circles at the view centre, sized by the public radius field. onLayout
 * stores the centre on every layout. onDraw paints a base circle with the public paint, then three
 * translucent circles of one hue on top of it.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CustomRippleView extends View {

    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Its colour is set nowhere in this class, so callers set it or the Paint default applies.
     */
    public Paint paint;
    public float radius = 1f;

    public CustomRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    public final void initPaint(AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, radius, paint);

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL);


        paint2.setColor(0x0dfb6f22);
        // The sizes are fractions of the radius, with alpha rising as they shrink. At radius 128
        // the circles are 110, 74 and 50 px, so the overlapping layers darken toward the centre.
        canvas.drawCircle(centerX, centerY, (radius*110f/128f), paint2);

        paint2.setColor(0x26fb6f22);
        canvas.drawCircle(centerX, centerY, (radius*74f/128f), paint2);

        paint2.setColor(0x40fb6f22);
        canvas.drawCircle(centerX, centerY, (radius*50f/128f), paint2);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
    }

}
