/*
 * Shows one drawable resource as a square image centred in the view's content area. setBitmap
 * renders the resource once into a 100 dp ARGB bitmap. onLayout records the content width and
 * centre inside the padding, and onDraw rescales the stored bitmap to that width and paints it
 * centred. The bitmap, width and centre fields are shared by these calls, so a bitmap set before
 * the first layout is drawn once layout has filled them in.
 */
package com.selrilor.cue.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import util.BitmapUtil;
import util.DensityUtil;

public class CustomAnimalView extends View {

    /**
     * onDraw replaces this with its scaled copy, so scaling runs again only when the size changes,
     * not on every frame.
     */
    public Bitmap bitmap;
    public Paint paint;
    public int width;
    public int centerX;
    public int centerY;
    public int bitmapResId;


    public CustomAnimalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();

    }

    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null){
            return;
        }

        // Rescale to the square side computed in onLayout
        if (bitmap.getWidth() != width || bitmap.getHeight() != width) {
            // The scaled copy replaces the rendered bitmap, so later draws at the same width skip
            // this step.
            bitmap = BitmapUtil.scale(bitmap, width, width);
        }

        // Top-left corner of the square. With 300 × 400 px content and no padding, width is 300
        // and the centre is (150, 200), so the image lands at (0, 50).
        int x = centerX - width/2;
        int y = centerY - width/2;

        canvas.drawBitmap(bitmap, x, y, paint);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();

            // Only the width sets the square's side; the height is used just for the vertical
            // centre.
            width = getWidth() - paddingLeft - paddingRight;
            int height = getHeight() - paddingTop - paddingBottom;

            centerX = paddingLeft + width / 2;
            centerY = paddingTop + height / 2;
        }
    }

    public void setBitmap(int bitmapResId) {

        // -1 means no image and leaves the current one in place. A repeat of the stored id is
        // skipped so the drawable is not rendered again.
        if (bitmapResId == -1) {
            return;
        }

        if (this.bitmapResId == bitmapResId) {
            return;
        }

        this.bitmapResId = bitmapResId;

        int dpSize = 100;
        int size = DensityUtil.dpToPx(getContext(), dpSize);
        Drawable drawable = ContextCompat.getDrawable(getContext(), bitmapResId);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole square before it is stored.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        // postInvalidate requests a redraw and can be called off the UI thread.
        postInvalidate();
    }

}
