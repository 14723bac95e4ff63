// Stand-in for androidx.activity.OnBackPressedCallback (activity, AAR-only, not on Maven Central),
// built on the framework, with only the members the app calls (its subclass handles back presses
// that OnBackPressedDispatcher hands it).
package androidx.activity;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OnBackPressedCallback {
    private volatile boolean enabled;
    private final CopyOnWriteArrayList<Runnable> cancellables = new CopyOnWriteArrayList<>();

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Detaches this callback from every dispatcher it was added to. */
    public final void remove() {
        for (Runnable cancellable : cancellables) cancellable.run();
        cancellables.clear();
    }

    public abstract void handleOnBackPressed();

    void addCancellable(Runnable cancellable) {
        cancellables.add(cancellable);
    }
}
