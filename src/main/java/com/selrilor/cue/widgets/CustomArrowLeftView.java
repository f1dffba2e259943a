/*
 * Draws a fixed orange filled outline from the view's top-left corner at 14 × 20 dp, whatever the
 * view's size. The outline is built once in the constructor: init creates the fill paint,
 * buildPath sets the outline and colour, and onDraw only replays the stored path.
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

public class CustomArrowLeftView extends View {

    public Paint paint;
    public Path path;

    public CustomArrowLeftView(Context context, AttributeSet attrs) {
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

        // A new Path starts at (0, 0), so this first segment runs from the top-left corner. Every
        // coordinate is a fraction of the 14 × 20 dp box.
        path.lineTo(0.73f*width, 0.43f*height);
        path.cubicTo(0.39f*width, 0.32f*height, 0.07f*width,  0.13f*height, 0.01f*width, 0);
        path.cubicTo(-0.03f*width, 0.37f*height, 0.16f*width,  0.73f*height, 0.53f*width, height);

        // Control points equal to the end points make these two curves straight lines: first along
        // the bottom edge to (width, height), then up the right edge to half the height. The fill
        // style closes the open contour when it is drawn.
        path.cubicTo(0.53f*width, height, width, height, width, height);
        path.cubicTo(width, height, width, 0.51f*height, width, 0.51f*height);

        path.cubicTo(0.92f*width, 0.49f*height, 0.83f*width, 0.47f*height, 0.73f*width, 0.43f*height);
        path.cubicTo(0.73f*width, 0.43f*height, 0.73f*width, 0.43f*height, 0.73f*width, 0.43f*height);

        paint.setColor(getResources().getColor(R.color.orange));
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
