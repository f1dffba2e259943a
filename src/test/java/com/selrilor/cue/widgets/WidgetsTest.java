/*
 * Runs the app's custom views under Robolectric and checks what they draw. Each test builds a view
 * in code or from an attribute set, then measures, lays out and draws it through draw. draw logs
 * the canvas calls the view makes, and the test compares that log, or the view's visibility, size
 * and fields, with fixed strings. A change in a view's geometry or colours therefore shows up as a
 * changed string. Animated views need the paused main looper moved on by idle before their frames
 * and posted work run.
 */
package com.selrilor.cue.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.selrilor.cue.R;
import com.selrilor.cue.omnie.control.TabItemView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures, lays out and draws the view at w x h; gives what it drew, one entry a call. */
    private static List<String> draw(View view, int w, int h) {
        // A view that already has layout params, such as a child added with its own sizes, keeps
        // them; only a view with none is given w x h.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        }
        // EXACTLY specs force the view to w x h whatever it asks for, so the expected coordinates
        // follow from the sizes passed in.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        List<String> log = new ArrayList<>();
        // The canvas records only these six calls, each as a short string; any other canvas call
        // still draws to the bitmap but leaves no entry, and every coordinate is cut to int.
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            void add(String what, Paint paint) {
                // toHexString drops leading zeros, so a colour with low alpha logs with fewer than
                // eight digits.
                log.add(what + " " + Integer.toHexString(paint.getColor()));
            }
            @Override public void drawCircle(float x, float y, float r, Paint p) {
                add("circle " + (int) x + "," + (int) y + "," + (int) r, p);
            }
            @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
                add("arc " + (int) start + "," + (int) sweep, p);
            }
            @Override public void drawPath(Path path, Paint p) {
                add("path", p);
            }
            @Override public void drawText(String text, float x, float y, Paint p) {
                add("text " + text, p);
            }
            @Override public void drawBitmap(Bitmap bitmap, float x, float y, Paint p) {
                log.add("bitmap " + bitmap.getWidth() + " at " + (int) x + "," + (int) y);
            }
            @Override public void drawColor(int color) {
                log.add("color " + Integer.toHexString(color));
            }
        });
        return log;
    }

    /**
     * Moves the paused main looper on by millis, running the posted tasks and animation frames
     * that fall due in that time.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void strokeTextViewReadsItsAttributesAndDrawsThem() {
        CustomStrokeTextView view = new CustomStrokeTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.strokeBackgroundColor, "#ff000000")
                .addAttribute(R.attr.drawSideLine, "false")
                .addAttribute(R.attr.outStrokeColor, "#ff0000ff")
                .addAttribute(R.attr.outStrokeWidth, "3px")
                .addAttribute(R.attr.textStyle, "bold")
                .addAttribute(R.attr.text, "50")
                .addAttribute(R.attr.textColor, "#ff00ff00")
                .addAttribute(R.attr.textSize, "20px").build());
        assertEquals(0xff0000ff, view.outStrokeColor);
        assertEquals(3f, view.outStrokeWidth, 0);
        assertEquals(20f, view.textPaint.getTextSize(), 0);
        assertEquals(Typeface.BOLD, view.textPaint.getTypeface().getStyle());
        // The log holds only the background, as drawColor, and the text in its textColor; with
        // drawSideLine false nothing else is expected.
        assertEquals(List.of("color ff000000", "text 50 ff00ff00"), draw(view, 100, 40));

        // sized to its text only when it wraps it; other layout sizes stay
        FrameLayout parent = new FrameLayout(context);
        CustomStrokeTextView wide = new CustomStrokeTextView(context, null);
        parent.addView(wide, ViewGroup.LayoutParams.MATCH_PARENT, 40);
        parent.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // draw sizes only the parent; each child keeps the params it was added with, so wide fills
        // the 300px and view wraps its text.
        draw(parent, 300, 200);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wide.getLayoutParams().width);
        assertEquals(300, wide.getWidth());
        // The expected width is the measured text plus 6, twice the 3px outStrokeWidth; the cast
        // truncates, so a measured 22.7 gives 28.
        assertEquals((int) (view.textPaint.measureText("50") + 6), view.getWidth());
    }

    @Test
    public void scLimitViewHidesOnMinusOneAndDrawsItsLimit() {
        CustomScLimitView view = new CustomScLimitView(context, null);
        view.setLimit(-1, 0xff0000ff);
        assertEquals(View.GONE, view.getVisibility());
        view.setLimit(80, 0xff0000ff);
        assertEquals(View.VISIBLE, view.getVisibility());
        // At 100 x 100 both circles sit at the centre 50,50 with radius 43: a white one, then one
        // in the given colour, then the limit as black text.
        assertEquals(List.of("circle 50,50,43 ffffffff", "circle 50,50,43 ff0000ff", "text 80 ff000000"),
                draw(view, 100, 100));
    }

    @Test
    public void scIntervalViewDrawsLabelArcsAndCounters() {
        CustomScIntervalView view = new CustomScIntervalView(context, null);
        // The expected sweeps from -270 are 360, 180 and 90 degrees, which are 60/60, 30/60 and
        // 15/60 of a full turn.
        view.setValues(5, 15, 30, 60, 30, 0xff00ff00, 0);
        assertEquals(List.of("path ff00ff00", "text 30s ffffffff", "arc -270,360 ffd3d3d3",
                "arc -270,180 ff707070", "arc -270,90 ff00ff00", "circle 100,250,51 ffffffff",
                "circle 100,250,51 ffff0000", "text 5 ff000000"), draw(view, 200, 400));
        view.setValues(5, 15, 30, 0, 30, 0xff00ff00, 7); // no total: no arcs; two counters
        List<String> drawn = draw(view, 200, 400);
        assertFalse(drawn.toString().contains("arc"));
        // The two counters sit 29px either side of the centre x 100, each with radius 25.
        assertTrue(drawn.containsAll(List.of("circle 71,250,25 ffff0000", "text 5 ff000000",
                "circle 129,250,25 ff0000ff", "text 7 ff000000")));
    }

    @Test
    public void titleViewFillsInTheColourOfItsTitle() {
        CustomTitleView view = new CustomTitleView(context, null);
        view.setTitle("\u5340\u9593\u6e2c\u901f");
        // Each title gives its own path colour, so the second title changes only the first entry's
        // colour.
        assertEquals(List.of("path ffffa805", "text \u5340\u9593\u6e2c\u901f ffffffff"), draw(view, 90, 30));
        view.setTitle("\u6e2c\u901f");
        assertEquals("path fffd7463", draw(view, 90, 30).get(0));
    }

    @Test
    public void animalViewDrawsItsImageAsASquareOfItsWidth() {
        CustomAnimalView view = new CustomAnimalView(context, null);
        // The -1 that follows must leave the bird image in place, since a bitmap is still drawn.
        view.setBitmap(R.drawable.ic_animal_bird);
        view.setBitmap(-1);
        // The 60px image in a 60 x 100 view is drawn at y 20, which is (100 - 60) / 2, so it is
        // centred vertically.
        assertEquals(List.of("bitmap 60 at 0,20"), draw(view, 60, 100));
    }

    @Test
    public void arrowsDrawInTheirColours() {
        assertEquals(List.of("path fffb6f22"), draw(new CustomArrowLeftView(context, null), 14, 20));
        assertEquals(List.of("path ffffffff"), draw(new CustomArrowRightView(context, null), 14, 20));
    }

    @Test
    public void dotsViewPulsesItsDotsOnlyWhileVisible() {
        CustomDotsView view = new CustomDotsView(context, null);
        draw(view, 90, 30);
        List<Animator> lastDotPulses = new ArrayList<>();
        // Records each start of the third dot's pulse, which shows whether the cycle got that far.
        view.animators.get(2).addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                lastDotPulses.add(animation);
            }
        });
        assertFalse(view.cycleAnimator.isStarted());
        view.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        // A second of idle after GONE starts no pulse on the last dot, so hiding stops the cycle
        // before it gets there.
        idle(1000);
        assertEquals(List.of(), lastDotPulses);
        view.setVisibility(View.VISIBLE);
        // later frames of the cycle in the first dot's window leave its running pulse alone
        List<Object> firstDotRestarts = new ArrayList<>();
        ((ValueAnimator) view.animators.get(0)).addUpdateListener(firstDotRestarts::add);
        // Jumps of 100 and then 200 ms stay inside the first dot's window; no update reaches that
        // dot's pulse, so it is not restarted.
        view.cycleAnimator.setCurrentPlayTime(100);
        view.cycleAnimator.setCurrentPlayTime(200);
        assertEquals(List.of(), firstDotRestarts);
        idle(1000);
        assertFalse(lastDotPulses.isEmpty());

        // off its window a running cycle is paused
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Made visible after attaching, so that the cycle is running when the view leaves the
        // window.
        view.setVisibility(View.VISIBLE);
        ((ViewGroup) view.getParent()).removeView(view);
        assertTrue(view.cycleAnimator.isPaused());
    }

    @Test
    public void rippleViewDrawsItsDiscsAroundTheCentre() {
        CustomRippleView view = new CustomRippleView(context, null);
        view.radius = 128;
        List<String> drawn = draw(view, 200, 100);
        assertTrue(drawn.get(0).startsWith("circle 100,50,128 "));
        // The three discs share fb6f22 with alphas 0x0d, 0x26 and 0x40; 0x0dfb6f22 logs as dfb6f22
        // because its leading zero is dropped.
        assertEquals(List.of("circle 100,50,110 dfb6f22", "circle 100,50,74 26fb6f22", "circle 100,50,50 40fb6f22"),
                drawn.subList(1, 4));
    }

    @Test
    public void toggleViewClickTogglesAndNotifies() {
        CustomToggleView view = new CustomToggleView(context);
        List<Boolean> values = new ArrayList<>();
        view.setOnValueChangeListener(values::add);
        draw(view, 100, 100);
        // The first click reports false, then shows lineFrame and hides backFrame as INVISIBLE.
        view.cardView.performClick();
        assertEquals(List.of(false), values);
        assertEquals(View.VISIBLE, view.lineFrame.getVisibility());
        assertEquals(View.INVISIBLE, view.backFrame.getVisibility());
        view.cardView.performClick();
        view.setSelect(false); // sets without notifying
        // The two clicks give false and then true; setSelect(false) adds nothing and leaves
        // lineFrame visible.
        assertEquals(List.of(false, true), values);
        assertEquals(View.VISIBLE, view.lineFrame.getVisibility());
    }

    @Test
    public void tabItemViewShowsItsBackgroundOnlyWhenSelected() {
        TabItemView view = new TabItemView(context, null);
        view.setImage(R.drawable.ic_camera);
        view.setSelect(true);
        draw(view, 50, 50);
        assertNotNull(view.icon.getDrawable());
        assertEquals(View.VISIBLE, view.background.getVisibility());
        view.setSelect(false);
        // Deselecting uses GONE, not INVISIBLE, so the background takes no space.
        assertEquals(View.GONE, view.background.getVisibility());
    }

    private static void swipeLeft(View view) {
        // Four events 10 ms apart at y 50 move 80px left in 30 ms: DOWN at 90, MOVE at 60 and 30,
        // UP at 10.
        int[] xs = {90, 60, 30, 10};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xs[i], 50, 0));
        }
    }

    @Test
    public void viewPagerPagesOnSwipeOnlyWhilePagingEnabled() {
        CustomViewPager pager = new CustomViewPager(context, null);
        // Each page is a plain View added to the container and returned as its own object.
        // destroyItem is left out; with two pages and ViewPager's default offscreen limit of one,
        // no page is destroyed, so PagerAdapter's throwing default is never called.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() {
                return 2;
            }
            @Override public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }
        });
        // ViewPager makes its pages only while attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
        draw(pager, 100, 100);
        pager.setPagingEnabled(false);
        // With paging off the swipe stays on page 0; with paging on, the same swipe moves to page
        // 1.
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        pager.setPagingEnabled(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void indicatorItemWidensWhenSelectedAndNarrowsWhenNot() {
        FrameLayout parent = new FrameLayout(context);
        CustomIndicatorItemView item = new CustomIndicatorItemView(context, null);
        parent.addView(item, 8, 8);
        draw(parent, 100, 20);
        item.setSelectItem(true);
        // 600 ms of idle lets the widening finish; the next draw lays out the new width of 20.
        idle(600);
        draw(parent, 100, 20);
        assertEquals(20, item.getWidth());
        item.setSelectItem(false);
        idle(600);
        // This is read from the params because no layout pass follows the deselect.
        assertEquals(8, item.getLayoutParams().width);
    }

    @Test
    public void horizontalScrollViewReportsEachScrollChange() {
        CustomHorizontalScrollView scroll = new CustomHorizontalScrollView(context, null);
        View content = new View(context);
        content.setMinimumWidth(500);
        scroll.addView(content);
        List<Object> calls = new ArrayList<>();
        scroll.setChangeConsumer(calls::add);
        // Layout comes first because HorizontalScrollView clamps scrollTo to the child's width
        // less its own; before layout both are 0, so the scroll would stay at 0.
        draw(scroll, 100, 50);
        scroll.scrollTo(40, 0);
        // One scroll gives one call, and its argument is null.
        assertEquals(Collections.singletonList(null), calls);
        // The exception thrown here does not leave scrollTo, and the scroll still takes effect at
        // 60.
        scroll.setChangeConsumer(value -> { throw new Exception("dropped"); });
        scroll.scrollTo(60, 0);
        assertEquals(60, scroll.getScrollX());
    }
}
