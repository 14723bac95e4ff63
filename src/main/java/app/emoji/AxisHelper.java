package app.emoji;
import androidx.emoji2.text.DefaultGlyphChecker;

import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for orientation-dependent measurements. Holds either a layout manager or a
 * metadata loader, together with a scratch object.
 */
public abstract class AxisHelper {
    public final Object layoutManager;

    public abstract int getTotalSpace();

    /** Recorded {@link #getEndAfterPadding()} value; {@link Integer#MIN_VALUE} while unset. */
    public int cachedPosition;

    /**
     * The scratch type depends on the constructor: an ActivityAction for a MetadataLoader, and a
     * Rect for a RecyclerView.LayoutManager.
     */
    public final Object scratch;

    /**
     * This constructor sets cachedPosition to 0, not the unset marker. Until a value is recorded,
     * getTotalSpaceChange therefore returns the whole getEndAfterPadding value.
     */
    public AxisHelper(MetadataLoader layoutManager) {
        this.cachedPosition = 0;
        this.scratch = new DefaultGlyphChecker();
        this.layoutManager = layoutManager;
    }

    /**
     * Starts unset, so getTotalSpaceChange returns 0 until a position is recorded.
     */
    public AxisHelper(RecyclerView.LayoutManager layoutManager) {
        this.cachedPosition = Integer.MIN_VALUE;
        this.scratch = new Rect();
        this.layoutManager = layoutManager;
    }

    public abstract int getLayoutStart(View view);

    public abstract int getLayoutEnd(View view);

    public abstract int getDecoratedMeasurementInOther(View view);

    public abstract void offsetChildren(int offset);

    public abstract int getStartAfterPadding();

    public abstract int getEndPadding();

    public abstract int getMode();

    public abstract int getModeInOther();

    public abstract int getEndAfterPadding();

    public abstract int getTotalSpaceInOther();

    public abstract int getDecoratedMeasurement(View view);

    public abstract int getDecoratedStart(View view);

    public abstract int getDecoratedEnd(View view);

    /**
     * Change in {@link #getEndAfterPadding()} since {@link #cachedPosition} was recorded;
     * 0 while it is unset.
     */
    public int getTotalSpaceChange() {
        // For example, a recorded value of 500 and a current end of 560 give a change of 60.
        return Integer.MIN_VALUE == cachedPosition
                ? 0 : getEndAfterPadding() - cachedPosition;
    }

    /**
     * Creates an AxisHelper for the given layout manager and orientation.
     *
     * @param layoutManager The layout manager to attach to.
     * @param orientation   0 or 1; any other value is rejected.
     * @return A new AxisHelper
     */
    public static AxisHelper createFor(RecyclerView.LayoutManager layoutManager, int orientation) {
        // Orientations 0 and 1 are passed through unchanged.
        switch (orientation) {
            case 0:
                return OrientationHelper.createHorizontalHelper(layoutManager);
            case 1:
                return OrientationHelper.createVerticalHelper(layoutManager);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

}
