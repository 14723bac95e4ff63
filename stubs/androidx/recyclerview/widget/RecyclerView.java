// Stand-in for androidx.recyclerview.widget.RecyclerView (recyclerview, AAR-only, not on Maven
// Central): only the view type FastScroller redraws.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
