// Stand-in for androidx.activity.result.ActivityResultCallback (activity, AAR-only, not on Maven
// Central), with only the member the app implements.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
