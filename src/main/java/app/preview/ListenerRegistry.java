package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public o1.f_2 changeCallback;
    // 0 when owned by the activity, 1 otherwise
    public int kind;
    public Object owner;
    public boolean enabled;
    /**
     * Iteration works on a snapshot, so changing the list during iteration raises no
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners;

    public ListenerRegistry(boolean enabled) {
        this.enabled = enabled;
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Activity owners start enabled, while a0.C_2 owners start disabled.
     */
    public ListenerRegistry(MainActivity activity) {
        this(true);
        kind = 0;
        owner = activity;
    }

    public ListenerRegistry(a0.C_2 owner) {
        this(false);
        kind = 1;
        this.owner = owner;
    }
}
