/*
 * Applies a printer chosen elsewhere to the main activity. invoke takes seven positional
 * arguments, casts each to its type, checks the required ones, turns switch1 off and passes them
 * all to MainActivity.setPrinter.
 */
package app.preview;

import app.printer.Transport;

import com.zallevex.brotherprint.ui.MainActivity;

import java.io.Serializable;
import java.util.List;
import kotlin.Unit;

import ui.binding.ScreenViews;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectCallback implements Function7 {
    public final MainActivity activity;

    public ConnectCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7) {
        // The order is fixed: ip, name, transport, model, enabled flag, media sources, output
        // bins; a wrong type at any position throws ClassCastException.
        String ip = (String) obj;
        String name = (String) obj2;
        Transport transport = (Transport) obj3;
        String model = (String) obj4;
        // Unboxing means a null enabled flag throws NullPointerException before any check runs.
        boolean enabled = ((Boolean) obj5).booleanValue();
        List mediaSources = (List) obj6;
        List outputBins = (List) obj7;
        boolean initFlag = MainActivity.crashReportingStarted;
        // model is not checked, so it may reach setPrinter as null; the other four object
        // arguments must be non-null.
        Intrinsics.checkNotNullParameter(ip, "ip");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(transport, "transport");
        Intrinsics.checkNotNullParameter(mediaSources, "mediaSources");
        Intrinsics.checkNotNullParameter(outputBins, "outputBins");
        MainActivity mainActivity = this.activity;
        ScreenViews binding = mainActivity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // binding must be initialised; switch1 is unchecked before setPrinter is called.
        binding.switch1.setChecked(false);
        mainActivity.setPrinter(ip, name, transport, model, enabled, mediaSources, outputBins);
        return Unit.INSTANCE;
    }
}
