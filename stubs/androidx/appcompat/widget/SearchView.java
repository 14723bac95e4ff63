// Stand-in for androidx.appcompat.widget.SearchView (appcompat, AAR-only, not on Maven Central),
// built on android.widget.SearchView, with only the members the app uses: the class and its
// inflation constructors (query, listeners and the rest come from the framework SearchView).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
