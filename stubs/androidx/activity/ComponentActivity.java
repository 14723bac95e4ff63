// Stand-in for androidx.activity.ComponentActivity (activity, AAR-only, not on Maven Central),
// built on android.app.Activity, with only the members the app calls: getLifecycle,
// registerForActivityResult and getOnBackPressedDispatcher.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lifecycle follows the Activity callbacks (each event is sent when the subclass calls super),
 * so lifecycleScope is cancelled at onDestroy. Result launchers go through startActivityForResult
 * and come back through onActivityResult; a result that arrives while the activity is stopped is
 * held until it starts again. Back presses go to the dispatcher, whose fallback is finish().
 */
public class ComponentActivity extends Activity implements LifecycleOwner {
    private static final int INITIAL_REQUEST_CODE = 0x00010000;

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final Map<Integer, Registration<?, ?>> registrations = new HashMap<>();
    private final List<Runnable> pendingResults = new ArrayList<>();
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(this::finish);

    public ComponentActivity() {
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    /**
     * Request codes here count up from 0x00010000 in the order of registration, and registering
     * after the activity has started is allowed. AndroidX instead draws request codes at random
     * and throws IllegalStateException when a LifecycleOwner registers once it is STARTED.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        int requestCode = INITIAL_REQUEST_CODE + registrations.size();
        registrations.put(requestCode, new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Runnable delivery = () -> registration.deliver(resultCode, data);
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            delivery.run();
        } else {
            pendingResults.add(delivery);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        List<Runnable> ready = new ArrayList<>(pendingResults);
        pendingResults.clear();
        for (Runnable delivery : ready) delivery.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
