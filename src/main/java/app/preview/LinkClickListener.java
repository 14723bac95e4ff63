/*
 * Handles clicks on help and website entries, with the behaviour picked by a number fixed at
 * construction. One branch opens the website in a browser and falls back to copying its address
 * with a toast when no activity can start. Another only copies the address and shows a fixed
 * message. All remaining numbers show help through PageUtils.showHelp.
 */
package app.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.render.PageUtils;

/**
 * Action 0 and every value above 2 call PageUtils.showHelp. Action 1 opens the website, and action 2 only
 * copies its address.
 */
public final class LinkClickListener implements View.OnClickListener {
    public final int action;
    public final Context context;

    public LinkClickListener(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.context;
        switch (this.action) {
            case 0:
                PageUtils.showHelp(context);
                return;
            case 1:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // no browser available: copy the address instead
                    ClipboardManager clipboardManager = null;
                    Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // If the service is not a ClipboardManager nothing is copied, but the toast
                    // with the address still appears.
                    if (systemService instanceof ClipboardManager) clipboardManager = (ClipboardManager) systemService;
                    if (clipboardManager != null)
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("official_url", "https://www.vendor.example"));
                    Toast.makeText(context, "https://www.vendor.example", Toast.LENGTH_LONG).show();
                    return;
                }
            case 2:
                ClipboardManager clipboardManager2 = null;
                Object systemService2 = context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (systemService2 instanceof ClipboardManager) clipboardManager2 = (ClipboardManager) systemService2;
                if (clipboardManager2 != null)
                    clipboardManager2.setPrimaryClip(ClipData.newPlainText("official_url", "https://www.vendor.example"));
                // The toast text is a fixed string; this branch never tries to open anything.
                Toast.makeText(context, "\u2705 \u5DF2\u590D\u5236\u5B98\u7F51\u7F51\u5740 https://www.vendor.example \uFF0C\u53EF\u53D1\u7ED9\u7535\u8111/NAS\u6253\u5F00\u4E0B\u8F7D\uFF01", Toast.LENGTH_LONG).show();
                return;
            default:
                PageUtils.showHelp(context);
                return;
        }
    }
}
