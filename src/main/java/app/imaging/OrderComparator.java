/*
 * Holds two comparators in one class, chosen by kind. Kind 0 orders Integer indexes into a list of
 * TextBox held in target. Any other kind orders MaterialButtons that are children of a toggle
 * group held in target.
 */
package app.imaging;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;

public final class OrderComparator implements Comparator {
    public final Object target;
    public final int kind;

    public OrderComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object aRaw, Object bRaw) {
        switch (this.kind) {
            // Scores each box as width * 64 / max(12, height) in integer division and returns
            // compareValues(b, a), so higher scores sort first. A 100x20 box scores 320, while a
            // 100x5 box has its height floored at 12 and scores 533.
            case 0:
                int bIdx = ((Number) bRaw).intValue();
                List boxes = (List) this.target;
                TextBox b = (TextBox) boxes.get(bIdx);
                int bWidth = Math.max(12, b.y1 - b.y0);
                Integer bRatio = ((b.x1 - b.x0) * 64) / bWidth;
                int aIdx = ((Number) aRaw).intValue();
                TextBox a = (TextBox) boxes.get(aIdx);
                int aWidth = Math.max(12, a.y1 - a.y0);
                return ComparisonsKt.compareValues(bRatio, ((a.x1 - a.x0) * 64) / aWidth);
            default:
                // target must be the group holding both buttons for the last tie-break; a button
                // that is not its child gets index -1 and sorts first on that tie.
                MaterialButton aButton = (MaterialButton) aRaw;
                MaterialButton bButton = (MaterialButton) bRaw;
                // false sorts before true on isChecked(), then on pressed state. Remaining ties fall back to
                // child index, which keeps layout order.
                int compareResult = Boolean.valueOf(aButton.isChecked()).compareTo(Boolean.valueOf(bButton.isChecked()));
                if (compareResult == 0) {
                    compareResult = Boolean.valueOf(aButton.isPressed()).compareTo(Boolean.valueOf(bButton.isPressed()));
                    if (compareResult == 0) {
                        ViewGroup group = (MaterialButtonToggleGroup) this.target;
                        int indexA = group.indexOfChild(aButton);
                        int indexB = group.indexOfChild(bButton);
                        compareResult = Integer.valueOf(indexA).compareTo(Integer.valueOf(indexB));
                    }
                }
                return compareResult;
        }
    }
}
