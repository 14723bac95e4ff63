// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, AAR-only, not on Maven
// Central), built on the Lifecycle classes of the lifecycle-common jar, with only the members the
// stand-in ComponentActivity uses.
package androidx.lifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the current state and moves every observer through the events between its state and it. */
public class LifecycleRegistry extends Lifecycle {
    private final WeakReference<LifecycleOwner> owner;
    private final Map<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner provider) {
        owner = new WeakReference<>(provider);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * This stub does not check the calling thread. The library's public constructor makes these
     * methods throw IllegalStateException off the main thread.
     */
    public void setCurrentState(State next) {
        if (state == next) return;
        state = next;
        sync();
        if (state == State.DESTROYED) observers.clear();
    }

    public void handleLifecycleEvent(Event event) {
        setCurrentState(event.getTargetState());
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        ObserverState entry = new ObserverState(observer,
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, entry);
        while (entry.state.compareTo(state) < 0 && observers.get(observer) == entry) {
            entry.dispatch(Event.upFrom(entry.state));
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    /** Down events go to the newest observer first, up events to the oldest first. */
    private void sync() {
        List<ObserverState> snapshot = new ArrayList<>(observers.values());
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            ObserverState entry = snapshot.get(i);
            while (entry.state.compareTo(state) > 0 && observers.get(entry.key) == entry) {
                Event down = Event.downFrom(entry.state);
                // An observer with no down event from its state, such as INITIALIZED heading to
                // DESTROYED, is moved to the target state here without any event. The library
                // throws IllegalStateException in this case.
                if (down == null) {
                    entry.state = state;
                    break;
                }
                entry.dispatch(down);
            }
        }
        for (ObserverState entry : snapshot) {
            while (entry.state.compareTo(state) < 0 && observers.get(entry.key) == entry) {
                entry.dispatch(Event.upFrom(entry.state));
            }
        }
    }

    private final class ObserverState {
        final LifecycleObserver key;
        final LifecycleEventObserver observer;
        State state;

        ObserverState(LifecycleObserver key, State initial) {
            this.key = key;
            this.observer = Lifecycling.lifecycleEventObserver(key);
            this.state = initial;
        }

        void dispatch(Event event) {
            state = event.getTargetState();
            LifecycleOwner provider = owner.get();
            if (provider != null) observer.onStateChanged(provider, event);
        }
    }
}
