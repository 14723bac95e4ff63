package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import kotlin.jvm.functions.Function0;

public final class ListenerRegistry extends OnBackPressedCallback {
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
        super(enabled);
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

    /**
     * The first commit keeps no body for the activity's own callback, so back on the main screen
     * does what it does without one: the activity finishes. The FragmentManager kind starts
     * disabled and the dispatcher never calls it.
     */
    @Override
    public void handleOnBackPressed() {
        if (kind == 0) {
            ((MainActivity) owner).finish();
        }
    }
}
