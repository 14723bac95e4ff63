// Stand-in for androidx.fragment.app.FragmentManager (fragment, AAR-only, not on Maven Central):
// only the type, as the owner of the back callback app.preview.ListenerRegistry keeps disabled.
package androidx.fragment.app;

public class FragmentManager {
}
