/*
 * Drives ZoomablePreviewView directly with synthetic MotionEvents, without the activity. setUp
 * lays the view out at 1000×1400 px with a 600×848 page. send builds one event for any number of
 * pointers, and pinch and tap combine such events into gestures. The tests then read zoomScale,
 * swipeOffset and hasPendingSwipe, running the main looper wherever an animation or a delayed
 * hand-over has to finish first.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page view of the screen and of the full-screen preview: pinch zoom stays between the fitted
 * page and 14×, a double tap steps 4× → 9× → fitted, and a swipe with the next page at hand slides
 * it in and then hands over to the screen with hasPendingSwipe set.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomablePreviewViewTest {
    private ZoomablePreviewView view;
    private long downTime;

    @Before
    public void setUp() {
        view = new ZoomablePreviewView(RuntimeEnvironment.getApplication(), null, 6);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1400);
        // The page keeps roughly the view's shape: 848 / 600 ≈ 1.41 against 1400 / 1000 = 1.4.
        view.setPageAnimated(Bitmap.createBitmap(600, 848, Bitmap.Config.ARGB_8888), 0, null);
        // Every event of one gesture must share this down time, so tests that make several
        // gestures reset it.
        downTime = SystemClock.uptimeMillis();
    }

    /**
     * Pointer ids follow array order, so points[0] is always pointer 0; each event is recycled
     * once the view has handled it.
     */
    private void send(int action, long at, float[][] points) {
        int n = points.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(downTime, at, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A two-finger pinch around the page centre from one finger distance to another, in small steps. */
    private void pinch(float fromSpan, float toSpan) {
        long t = downTime;
        // The centre of the 1000×1400 view.
        float cx = 500f, cy = 700f;
        send(MotionEvent.ACTION_DOWN, t, new float[][]{{cx - fromSpan / 2, cy}});
        // Putting pointer index 1 into the action marks the second finger going down.
        send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 10,
                new float[][]{{cx - fromSpan / 2, cy}, {cx + fromSpan / 2, cy}});
        for (int step = 1; step <= 40; step++) {
            // Forty moves 16 ms apart change the span in even steps; from 20 to 990 each step adds
            // about 24 px.
            float span = fromSpan + (toSpan - fromSpan) * step / 40f;
            send(MotionEvent.ACTION_MOVE, t += 16, new float[][]{{cx - span / 2, cy}, {cx + span / 2, cy}});
        }
        // The second finger lifts before the first, in the order of a real pinch.
        send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 16,
                new float[][]{{cx - toSpan / 2, cy}, {cx + toSpan / 2, cy}});
        send(MotionEvent.ACTION_UP, t + 16, new float[][]{{cx - toSpan / 2, cy}});
    }

    @Test
    public void pinchZoomStaysBetweenTheFittedPageAndFourteenTimes() {
        // One pinch from 20 to 990 px widens the fingers about 49.5 times, so it only has to pass
        // 1.5×, and two more must stop at the 14× ceiling.
        pinch(20f, 990f);
        assertTrue("a pinch zooms in", view.zoomScale > 1.5f);
        pinch(10f, 990f);
        pinch(10f, 990f);
        assertEquals(14.0f, view.zoomScale, 0.001f);
        // Three closing pinches from 990 to 10 must come to rest at the fitted scale, 1.0, not
        // below it.
        pinch(990f, 10f);
        pinch(990f, 10f);
        pinch(990f, 10f);
        assertEquals(1.0f, view.zoomScale, 0.001f);
    }

    private void tap(long at, float x, float y) {
        send(MotionEvent.ACTION_DOWN, at, new float[][]{{x, y}});
        send(MotionEvent.ACTION_UP, at + 40, new float[][]{{x, y}});
    }

    @Test
    public void doubleTapStepsFourNineAndBackToFit() {
        float[] steps = {4.0f, 9.0f, 1.0f};
        for (float expected : steps) {
            // A fresh down time for each pair, with taps 40 ms long and 120 ms apart, keeps both
            // taps inside one double tap.
            downTime = SystemClock.uptimeMillis();
            tap(downTime, 500f, 700f);
            downTime += 120;
            tap(downTime, 500f, 700f);
            assertEquals(expected, view.zoomScale, 0.001f);
            // One second of looper time runs what the double tap posted before the next pair.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void swipeToTheNextPageSlidesItInThenHandsOverWithAPendingSwipe() {
        AtomicInteger next = new AtomicInteger();
        // A next-page bitmap must be set for the swipe to slide a page in.
        view.setNextPageBitmap(Bitmap.createBitmap(600, 848, Bitmap.Config.ARGB_8888));
        view.setOnSwipeNextPage(() -> {
            next.incrementAndGet();
            return Unit.INSTANCE;
        });
        long t = downTime;
        send(MotionEvent.ACTION_DOWN, t, new float[][]{{800f, 700f}});
        // Twelve moves of 40 px from 760 to 320, then the lift at 300: a 500 px drag to the left.
        for (int x = 760; x >= 300; x -= 40) {
            send(MotionEvent.ACTION_MOVE, t += 16, new float[][]{{x, 700f}});
        }
        send(MotionEvent.ACTION_UP, t + 16, new float[][]{{300f, 700f}});
        // Right after the lift the callback has not run and no swipe is pending; 500 ms of looper
        // time later it has run once, the flag is set and the offset is back at 0.
        assertEquals("the page is still sliding out", 0, next.get());
        assertFalse(view.hasPendingSwipe);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, next.get());
        assertTrue(view.hasPendingSwipe);
        assertEquals(0.0f, view.swipeOffset, 0.0f);
    }
}
