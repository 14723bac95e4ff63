package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import androidx.fragment.app.FragmentManager;
import kotlin.jvm.functions.Function0;

public final class ListenerRegistry {
    public Function0 changeCallback;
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
     * Activity owners start enabled, while FragmentManager owners start disabled.
     */
    public ListenerRegistry(MainActivity activity) {
        this(true);
        kind = 0;
        owner = activity;
    }

    public ListenerRegistry(FragmentManager owner) {
        this(false);
        kind = 1;
        this.owner = owner;
    }
}
