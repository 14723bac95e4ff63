/*
 * Dialog button handler that acts on one string in one of two ways. Mode 0 copies it to the
 * clipboard as plain text and shows a long toast, while any other mode treats it as a URL and
 * opens it with an ACTION_VIEW intent.
 */
package app.activation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class CopyOrOpenLinkListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;

    /**
     * Promo text to copy in mode 0, a URL in every other mode.
     */
    public final String text;

    public CopyOrOpenLinkListener(Activity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                ClipboardManager clipboardManager;
                Activity activity = this.activity;
                Object systemService = activity.getSystemService("clipboard");
                // A missing or unexpected clipboard service leaves clipboardManager null, which
                // skips the copy.
                if (systemService instanceof ClipboardManager) {
                    clipboardManager = (ClipboardManager) systemService;
                } else {
                    clipboardManager = null;
                }
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("HawkEyeInvitePromo", this.text));
                }
                // The toast appears even when the copy was skipped.
                Toast.makeText(activity, "✅ 已复制完整推广文案与专属链接！快去微信群/小红书粘贴分享吧", 1).show();
                return;
            }
            case 1: {
                Activity activity = this.activity;
                String url = this.text;
                try {
                    // If no app can handle the URI, startActivity throws; the exception is dropped
                    // and the click has no visible effect.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                Activity activity = this.activity;
                String url = this.text;
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
