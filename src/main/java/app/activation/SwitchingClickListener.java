/*
 * One dialog click handler serves four unrelated actions, chosen by mode, and owner, data and
 * context are cast differently in each. Mode 0 copies a marketplace share text, shows a toast with
 * the product title and opens the marketplace app or link. Mode 1 stores a version tag to ignore
 * in LicenseManager prefs. Mode 2 forwards a printer choice to MainActivity.selectPrinter. Any
 * other mode applies the tapped DiscoveredPrinter to MainActivity. Fields of the wrong type fail
 * with ClassCastException only when the button is clicked, not at construction.
 */
package app.activation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.printer.DiscoveredPrinter;
import ui.binding.ScreenViews;

import java.util.List;

public final class SwitchingClickListener implements DialogInterface.OnClickListener {
    /**
     * The three-argument constructor fixes this to 1. The four-argument one accepts any value, and
     * values other than 0–2 reach the default branch.
     */
    public final int mode;
    public final Object owner;
    public final Object data;
    public final Object context;

    /**
     * Constructor for the ignore-version case: owner is the LicenseManager, data is the version
     * tag to store, and context is the activity used for the toast.
     */
    public SwitchingClickListener(LicenseManager owner, String data, Activity context) {
        this.mode = 1;
        this.owner = owner;
        this.data = data;
        this.context = context;
    }

    @Override 
    public final void onClick(DialogInterface dialog, int which) {
        ClipboardManager clipboard = null;
        switch (this.mode) {
            case 0: {
                ((LicenseManager) this.owner).getClass();
                // Mode 0 expects context to be an Activity and data to be a ProductType, whose
                // label is inserted into the toast.
                Activity activity = (Activity) this.context;
                // "clipboard" is Context.CLIPBOARD_SERVICE. When the service is not a
                // ClipboardManager, clipboard stays null and the copy is skipped, but the toast
                // and navigation still run.
                Object systemService = activity.getSystemService("clipboard");
                if (systemService instanceof ClipboardManager) {
                    clipboard = (ClipboardManager) systemService;
                }
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("HawkEyeXianyu",
                            "\u3010\u95f2\u9c7c\u3011https://listing.example/item?tk=EXAMPLE CZ057 \u300c\u6211\u5728\u95f2\u9c7c\u53d1\u5e03\u4e86\u3010\u9e70\u773c\u6253\u5370App \u89e3\u51b3\u5144\u5f1f\u6253\u5370\u673a\u952f\u9f7f\u53d1\u865a\u3011\u300d\n\u70b9\u51fb\u94fe\u63a5\u76f4\u63a5\u6253\u5f00"));
                }
                Toast.makeText(activity,
                        "\u2705 \u5df2\u590d\u5236\u95f2\u9c7c\u53e3\u4ee4\uff01\u6b63\u5728\u8df3\u8f6c\u95f2\u9c7c\uff0c\u8bf7\u9009\u62e9\u89c4\u683c\u3010"
                        + ((ProductType) this.data).getTitle()
                        + "\u3011\u62cd\u4e0b\uff08\u6536\u5230 XY- \u5361\u5bc6\u540e\u7c98\u8d34\u56de\u672c\u7a97\u53e3\u5373\u53ef\u6fc0\u6d3b\uff09",
                        1).show();
                // Prefer the installed marketplace app, fall back to the web link
                Intent launchIntent = activity.getPackageManager()
                        .getLaunchIntentForPackage("com.taobao.idlefish");
                if (launchIntent != null) {
                    try {
                        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                        launchIntent.addFlags(268435456);
                        activity.startActivity(launchIntent);
                        // Returning here skips the web fallback. If startActivity throws, control
                        // falls through to the browser intent below.
                        return;
                    } catch (Exception ignored) {
                    }
                }
                // A failure here is dropped as well, leaving only the copied text and the toast.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://listing.example/item?tk=EXAMPLE"));
                    intent.addFlags(268435456);
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
            }
            case 1:
                ((LicenseManager) this.owner).prefs.edit().putString("ignored_update_tag_v1", (String) this.data).apply();
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText((Activity) this.context,
                        "\u5df2\u5ffd\u7565\u6b64\u7248\u672c\u81ea\u52a8\u63d0\u9192\uff0c\u60a8\u4ecd\u53ef\u968f\u65f6\u5728\u4f1a\u5458\u4e2d\u5fc3\u70b9\u51fb\u300e\u68c0\u67e5\u7248\u672c\u66f4\u65b0\u300f",
                        0).show();
                return;
            case 2: {
                boolean crashReporting = MainActivity.crashReportingStarted;
                // In mode 2, owner is the MainActivity, data is a String and context is the
                // printer list, all passed unchanged to selectPrinter.
                MainActivity activity = (MainActivity) this.owner;
                List printers = (List) this.context;
                activity.selectPrinter((String) this.data, printers);
                return;
            }
            default: {
                // In the default mode, owner holds the printer list and which is the tapped item's
                // index. getOrNull yields null for any out-of-range index, so nothing happens; for
                // example which 5 with 3 printers, or a button code such as -1.
                DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter) CollectionsKt.getOrNull((List) this.owner, which);
                if (discoveredPrinter != null) {
                    MainActivity activity = (MainActivity) this.context;
                    ScreenViews layout = activity.binding;
                    // If MainActivity has not set binding yet, this throws
                    // UninitializedPropertyAccessException; the throw null after it is never
                    // reached.
                    if (layout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    // The switch mirrors the printer's isDemo flag before setPrinter receives the
                    // connection details, duplex support and the media and output-bin lists.
                    layout.switch1.setChecked(discoveredPrinter.isDemo);
                    List mediaSources = discoveredPrinter.supportedMediaSources;
                    List outputBins = discoveredPrinter.supportedOutputBins;
                    activity.setPrinter(discoveredPrinter.ip, discoveredPrinter.name, discoveredPrinter.transport,
                            discoveredPrinter.ippPath, discoveredPrinter.supportsDuplex, mediaSources, outputBins);
                    // data is an optional Function1 that receives the chosen printer after
                    // setPrinter; a null value means there is no follow-up call.
                    Function1 callback = (Function1) this.data;
                    if (callback != null) {
                        callback.invoke(discoveredPrinter);
                    }
                }
                return;
            }
        }
    }

    /**
     * General constructor. The arguments come in the order owner, context, data, mode, which
     * differs from the order the fields are declared in.
     */
    public SwitchingClickListener(Object owner, Object context, Object data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.context = context;
        this.data = data;
    }
}
