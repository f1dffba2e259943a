/*
 * Draws a white filled outline that mirrors the left arrow view: the same 14 × 20 dp shape with x
 * coordinates measured from the right edge. The outline is built once in the constructor and drawn
 * from the view's top-left corner. init makes the paint, buildPath sets the path and colour, and
 * onDraw replays the path.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.selrilor.cue.R;

import util.DensityUtil;

public class CustomArrowRightView extends View {

    public Paint paint;
    public Path path;

    public CustomArrowRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }
        buildPath();
    }

    public void buildPath() {

        int width = DensityUtil.dpToPx(getContext(), 14);
        int height = DensityUtil.dpToPx(getContext(), 20);

        path = new Path();

        // The path begins at (0, 0). Each fraction here pairs with its complement in the left
        // arrow; for example, 0.27 pairs with 0.73.
        path.lineTo(0.27f*width, 0.43f*height);
        path.cubicTo(0.61f*width, 0.32f*height, 0.93f*width,  0.13f*height, width, 0);
        path.cubicTo(1.03f*width, 0.37f*height, 0.84f*width,  0.73f*height, 0.47f*width, height);

        // These segments are straight, because the control points repeat the end points. They run
        // along the bottom to the left edge, then up to 0.51 of the height.
        path.cubicTo(0.47f*width, height, 0, height, 0, height);
        path.cubicTo(0, height, 0, 0.51f*height, 0, 0.51f*height);

        path.cubicTo(0.08f*width, 0.49f*height, 0.17f*width, 0.47f*height, 0.27f*width, 0.43f*height);
        path.cubicTo(0.27f*width, 0.43f*height, 0.27f*width, 0.43f*height, 0.27f*width, 0.43f*height);

        paint.setColor(getResources().getColor(R.color.white));
        invalidate();

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }
}
