/*
 * Robolectric tests that pin the behaviour of several small library classes through their public
 * calls. They cover billing connection, purchase broadcasts and builder checks, text-direction
 * heuristics and their range checks, and complex-script detection. They also cover an
 * accessibility click span, binder wrapping, power-of-two rounding and a single-thread task
 * runner. Each test builds what it needs from the application context and shares no state with the
 * others, so the tests can run in any order.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.accessibility.AccessibleClickSpan;
import app.bidi.TextDirectionHeuristic;
import app.bidi.TextDirections;
import app.bidi.TextDirections.AnyStrongHeuristic;
import app.bidi.TextDirections.FixedTextDirection;
import app.billing.BillingClient;
import app.billing.BillingResult;
import app.billing.ConsumeParams;
import app.billing.PurchasesUpdatedListener;
import app.binder.BinderWrapper;
import app.launcher.SingleThreadRunner;
import app.math.BitUtils;
import app.script.ScriptUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceInterface;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void billingConnectsUnpaidAndHandsOnBroadcastPurchases() {
        // The listener appends the result and then the list, so one update fills two slots.
        List<Object> updates = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> { updates.add(result); updates.add(purchases); })
                .enablePendingPurchases().build();
        BillingResult[] setup = new BillingResult[1];
        client.startConnection(result -> setup[0] = result);
        client.startConnection(result -> { }); // registers the receiver only once
        // setup[0] is read with no looper idle, so the state listener is called before
        // startConnection returns.
        assertEquals(3, setup[0].responseCode);
        assertEquals("billing unavailable", setup[0].debugMessage);

        // The data and signature lists are paired by index: the first JSON string and the first
        // signature make the first Purchase.
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0).putExtra("DEBUG_MESSAGE", "ok")
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of("{\"id\":1}")))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("sig"))));
        // Broadcasts are delivered on the main looper, so nothing reaches the listener until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries mean exactly one delivery; a second registered receiver would have made
        // four.
        assertEquals(2, updates.size());
        BillingResult result = (BillingResult) updates.get(0);
        assertEquals(0, result.responseCode);
        assertEquals("ok", result.debugMessage);
        Purchase purchase = (Purchase) ((List<?>) updates.get(1)).get(0);
        assertEquals("{\"id\":1}", purchase.getOriginalJson());
        assertEquals("sig", purchase.getSignature());
    }

    @Test
    public void billingRefusesBuildsWithoutListenerOrPendingPurchasesAndConsumeWithoutToken() {
        PurchasesUpdatedListener listener = (result, purchases) -> { };
        // Each missing requirement on its own fails the build: first no listener, then no
        // enablePendingPurchases.
        assertThrows(IllegalArgumentException.class,
                () -> BillingClient.newBuilder(context).enablePendingPurchases().build());
        assertThrows(IllegalArgumentException.class,
                () -> BillingClient.newBuilder(context).setListener(listener).build());
        // A ConsumeParams needs a purchase token; once one is set, it is returned unchanged.
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.newBuilder().build());
        assertEquals("t", ConsumeParams.newBuilder().setPurchaseToken("t").build().getPurchaseToken());
    }

    @Test
    public void textDirectionsAnswerIsRtlTextByTheirRules() {
        String latinFirst = "ab \u05d0";
        String hebrewFirst = "\u05d0 ab";
        // LTR and RTL give their fixed answer whatever the text's first strong character.
        assertFalse(TextDirections.LTR.isRtlText(hebrewFirst, 0, 4));
        assertTrue(TextDirections.RTL.isRtlText(latinFirst, 0, 4));
        TextDirectionHeuristic firstStrong = TextDirections.FIRST_STRONG_LTR;
        assertFalse(firstStrong.isRtlText(latinFirst, 0, 4));
        assertTrue(firstStrong.isRtlText(hebrewFirst, 0, 4));
        // Range 2 to 4 of latinFirst is a space and then the Hebrew letter, so the first strong
        // character is right to left.
        assertTrue(firstStrong.isRtlText(latinFirst, 2, 2));
        assertTrue(firstStrong.isRtlText("\u202bab", 0, 3)); // an RTL embedding mark is strong
        assertFalse(firstStrong.isRtlText("12 ", 0, 3)); // no strong char: LTR

        // INSTANCE looks for any right-to-left character. One Hebrew letter anywhere makes
        // latinFirst RTL, and with none found the default false applies.
        TextDirectionHeuristic anyRtl = new FixedTextDirection(AnyStrongHeuristic.INSTANCE, false);
        assertTrue(anyRtl.isRtlText(latinFirst, 0, 4));
        assertFalse(anyRtl.isRtlText("ab", 0, 2));
        // Built with false, it looks for left-to-right characters instead: the Latin letters in
        // hebrewFirst make it LTR, while text of one Hebrew letter stays RTL.
        TextDirectionHeuristic anyLtr = new FixedTextDirection(new AnyStrongHeuristic(false), true);
        assertFalse(anyLtr.isRtlText(hebrewFirst, 0, 4));
        assertTrue(anyLtr.isRtlText("\u05d0", 0, 1));
        assertTrue(anyLtr.isRtlText("1", 0, 1)); // no strong char: the default
    }

    @Test
    public void textDirectionsRejectBadRanges() {
        TextDirectionHeuristic heuristic = TextDirections.FIRST_STRONG_LTR;
        // A valid range inside the text: "bc" is Latin, so the answer is false.
        assertFalse(heuristic.isRtlText("abc", 1, 2));
        // A negative start, a negative length and a range running past the end each throw; for the
        // last, 2 + 2 = 4 exceeds the length 3.
        for (int[] range : new int[][] {{-1, 1}, {0, -1}, {2, 2}}) {
            assertThrows(IllegalArgumentException.class, () -> heuristic.isRtlText("abc", range[0], range[1]));
        }
        // Null text is refused with the same exception even for an empty range.
        assertThrows(IllegalArgumentException.class, () -> TextDirections.LTR.isRtlText(null, 0, 0));
    }

    @Test
    public void containsComplexScriptFindsRightToLeftAndIndicScripts() {
        assertFalse(ScriptUtils.containsComplexScript("Speed 50 km/h \u901f\u5ea6"));
        assertTrue(ScriptUtils.containsComplexScript("Speed \u0633"));
        assertTrue(ScriptUtils.containsComplexScript("Speed \u0e01"));
    }

    @Test
    public void clickSpanPerformsItsActionWithTheSpanId() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Span id 7, with 16 as the action to perform. onClick is given no view, so the action
        // depends only on the constructor's values.
        new AccessibleClickSpan(7, AccessibilityNodeInfoCompat.wrap(node), 16).onClick(null);
        // The node's shadow records each performed action with its arguments; the first entry is
        // the one the click made.
        Pair<Integer, Bundle> performed = shadowOf(node).getPerformedActionsWithArgs().get(0);
        assertEquals(16, (int) performed.first);
        assertEquals(7, performed.second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void binderWrapperWrapsTheServiceInterface() {
        // A null binder wraps to null rather than to an empty wrapper.
        assertNull(BinderWrapper.wrap(null));
        ServiceInterface.Stub service = new ServiceInterface.Stub() { };
        // The wrapper keeps the very stub it was given.
        assertSame(service, BinderWrapper.wrap(service).binder);
    }

    @Test
    public void nextPowerOfTwoRoundsUp() {
        // Powers of two map to themselves and other values round up: 5 goes to 8, and 2^29 + 1
        // goes to 2^30.
        assertEquals(1, BitUtils.nextPowerOfTwo(1));
        assertEquals(8, BitUtils.nextPowerOfTwo(5));
        assertEquals(8, BitUtils.nextPowerOfTwo(8));
        assertEquals(1 << 30, BitUtils.nextPowerOfTwo((1 << 29) + 1));
    }

    @Test
    public void singleThreadRunnerRunsTasksInOrderOnOneThread() throws Exception {
        SingleThreadRunner runner = new SingleThreadRunner();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            int n = i;
            runner.execute(() -> {
                // Task 0 sleeps, so that if tasks ran on several threads, later tasks would finish
                // first and the order check would fail.
                if (n == 0) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
                }
                ran.add(n + Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Reached only after the latch, so no task is still queued when the pool stops.
        runner.threadPool.shutdown();
        // Each entry is the task number followed by its thread name, so dropping the first
        // character leaves the name.
        String thread = ran.get(0).substring(1);
        // The tasks ran off the test thread, and all three ran on that one thread in submission
        // order.
        assertNotEquals(Thread.currentThread().getName(), thread);
        assertEquals(List.of("0" + thread, "1" + thread, "2" + thread), ran);
    }
}
