// Stand-in for androidx.activity.OnBackPressedDispatcher (activity, AAR-only, not on Maven
// Central), built on the framework, with only the members the app calls.
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Hands a back press to the enabled callback added last; without one it runs the fallback. A
 * callback added with an owner takes part only while the owner is started and goes away when the
 * owner is destroyed.
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallbackOnBackPressed;
    private final ArrayDeque<OnBackPressedCallback> active = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    public void addCallback(LifecycleOwner owner, OnBackPressedCallback callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
        LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                active.remove(callback);
                active.addLast(callback);
            } else if (event == Lifecycle.Event.ON_STOP) {
                active.remove(callback);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                callback.remove();
            }
        };
        callback.addCancellable(() -> {
            lifecycle.removeObserver(observer);
            active.remove(callback);
        });
        lifecycle.addObserver(observer);
    }

    public void onBackPressed() {
        Iterator<OnBackPressedCallback> it = active.descendingIterator();
        while (it.hasNext()) {
            OnBackPressedCallback callback = it.next();
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallbackOnBackPressed != null) fallbackOnBackPressed.run();
    }
}
