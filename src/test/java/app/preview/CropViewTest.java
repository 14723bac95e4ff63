/*
 * Drives CropView with synthetic MotionEvents on a 1000 x 1000 page fitted to a 1000 x 1000 view,
 * holding two boxes that split the middle of the page into left and right halves. Points are given
 * as page fractions and converted with the view's own mapToView, so the tests do not depend on how
 * the page was fitted. Every listener report is kept in reported for the assertions.
 */
package app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.convert.NormalizedCropRect;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The split dialog's box editor: a handle drag resizes its box but never below 6 % of the page nor
 * past the page; a drag inside a box moves it whole; the dialog hears of every box when the finger
 * lifts, and not at all for a touch that never moved.
 */
@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    private CropView view;
    /**
     * One entry per listener call, each holding the list of boxes that call received.
     */
    private final List<List> reported = new ArrayList<>();
    /**
     * Event clock; each touch advances it by 16 ms.
     */
    private long t;

    @Before
    public void setUp() {
        view = new CropView(RuntimeEnvironment.getApplication());
        view.bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // The view gets its 1000 x 1000 size before fitToView runs.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.fitToView();
        // In page fractions, box 0 spans x 0.1..0.5 and box 1 spans x 0.5..0.9, both over y
        // 0.1..0.9.
        view.boxes.add(new RectF(0.1f, 0.1f, 0.5f, 0.9f));
        view.boxes.add(new RectF(0.5f, 0.1f, 0.9f, 0.9f));
        view.selectionListener = boxes -> {
            reported.add((List) boxes);
            return Unit.INSTANCE;
        };
        t = SystemClock.uptimeMillis();
    }

    /** View coordinates of a normalized point of the page. */
    private float[] at(float nx, float ny) {
        RectF out = new RectF();
        // A zero-size rect maps a single point, so its left and top give the point in view
        // coordinates.
        view.mapToView(new RectF(nx, ny, nx, ny), out);
        return new float[]{out.left, out.top};
    }

    private void touch(int action, float[] p) {
        // The first argument reads t before the increment, so the down time lags the event time by
        // 16 ms.
        MotionEvent event = MotionEvent.obtain(t, t += 16, action, p[0], p[1], 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private void drag(float[] from, float[] to) {
        touch(MotionEvent.ACTION_DOWN, from);
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps let the view see a moving finger rather than a single jump.
            touch(MotionEvent.ACTION_MOVE, new float[]{from[0] + (to[0] - from[0]) * i / 10f, from[1] + (to[1] - from[1]) * i / 10f});
        }
        touch(MotionEvent.ACTION_UP, to);
    }

    @Test
    public void cornerHandleResizesDownToSixPercentAndNoFurther() {
        // Dragging box 0's top-left handle past its opposite corner stops at 6 %: left becomes 0.5
        // - 0.06 = 0.44 and top becomes 0.9 - 0.06 = 0.84.
        drag(at(0.1f, 0.1f), at(0.95f, 0.99f));
        RectF box = view.boxes.get(0);
        assertEquals(0.44f, box.left, 0.001f);
        assertEquals(0.84f, box.top, 0.001f);
        assertEquals(0.5f, box.right, 0.001f);
        assertEquals(0.9f, box.bottom, 0.001f);
        // There is one report, on lift, holding both boxes as NormalizedCropRect.
        assertEquals(1, reported.size());
        assertEquals(2, reported.get(0).size());
        NormalizedCropRect first = (NormalizedCropRect) reported.get(0).get(0);
        assertEquals(0.44f, first.left, 0.001f);
        assertEquals(0.84f, first.top, 0.001f);
    }

    @Test
    public void edgeHandleStopsAtThePageBorder() {
        view.selectedIndex = 1;
        // Box 1's right-edge handle is dragged to 1.4; right stops at 1.0, and the other edges
        // stay put.
        drag(at(0.9f, 0.5f), at(1.4f, 0.5f));
        RectF box = view.boxes.get(1);
        assertEquals(1.0f, box.right, 0.001f);
        assertEquals(0.5f, box.left, 0.001f);
        assertEquals(0.1f, box.top, 0.001f);
    }

    @Test
    public void dragInsideABoxMovesItWholeWithinThePage() {
        // A box of 0.2 x 0.3.
        view.boxes.get(1).set(0.6f, 0.3f, 0.8f, 0.6f);
        view.selectedIndex = 1;
        // Moving the centre by 0.29 and 0.54 would put the right edge at 1.09 and the bottom at
        // 1.14; the box is pushed back whole, so it ends at x 0.8..1.0 and y 0.7..1.0.
        drag(at(0.7f, 0.45f), at(0.99f, 0.99f));
        RectF box = view.boxes.get(1);
        assertEquals(0.2f, box.width(), 0.001f);
        assertEquals(0.3f, box.height(), 0.001f);
        assertEquals(1.0f, box.right, 0.001f);
        assertEquals(1.0f, box.bottom, 0.001f);
    }

    @Test
    public void aTouchThatNeverMovesReportsNothing() {
        // Down and up on box 0's corner, with no move in between.
        touch(MotionEvent.ACTION_DOWN, at(0.1f, 0.1f));
        touch(MotionEvent.ACTION_UP, at(0.1f, 0.1f));
        assertTrue(reported.isEmpty());
        assertEquals(new RectF(0.1f, 0.1f, 0.5f, 0.9f), view.boxes.get(0));
    }
}
