/*
 * Handles a dialog button by a type fixed at construction, ignoring the which index the dialog
 * passes in. Type 0 opens the website in a browser, and on any exception copies the address and
 * shows it in a toast instead. Every other type copies a fixed group number under its own clip
 * label and shows a fixed message.
 */
package app.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class SupportLinkDialogListener implements DialogInterface.OnClickListener {
    /**
     * Since which is ignored, each button that needs different behaviour needs its own instance
     * with its own type.
     */
    public final int type;
    public final Context context;

    public SupportLinkDialogListener(Context context, int i) {
        this.type = i;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                Context context = this.context;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception exception) {
                    // no browser available: copy the address instead
                    ClipboardManager clipboardManager = null;
                    Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // If the service is not a ClipboardManager the copy is skipped, but the toast
                    // still shows.
                    if (systemService instanceof ClipboardManager) clipboardManager = (ClipboardManager) systemService;
                    if (clipboardManager != null)
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("official_url", "https://www.vendor.example"));
                    Toast.makeText(context, "https://www.vendor.example", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Context context_2 = this.context;
                ClipboardManager clipboardManager2 = null;
                Object systemService_2 = context_2.getSystemService(Context.CLIPBOARD_SERVICE);
                if (systemService_2 instanceof ClipboardManager) clipboardManager2 = (ClipboardManager) systemService_2;
                // The label and number are fixed strings; the toast text does not depend on
                // whether the copy succeeded.
                if (clipboardManager2 != null)
                    clipboardManager2.setPrimaryClip(ClipData.newPlainText("qq_group", "123456789"));
                Toast.makeText(context_2, "\u2705 \u5DF2\u590D\u5236\u793A\u4F8B\u5E94\u7528\u4EA4\u6D41\u7FA4\u53F7\uFF1A123456789", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
