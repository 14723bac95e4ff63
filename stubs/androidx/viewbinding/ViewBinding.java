// Stand-in for androidx.viewbinding.ViewBinding (viewbinding, AAR-only, not on Maven Central),
// with only the member the app's binding class implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
