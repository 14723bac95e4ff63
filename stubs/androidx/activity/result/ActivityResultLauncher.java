// Stand-in for androidx.activity.result.ActivityResultLauncher (activity, AAR-only, not on Maven
// Central), built on the framework's startActivityForResult, with only the member the app calls.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    /** Starts the activity that the contract builds for this input. */
    public abstract void launch(I input);
}
