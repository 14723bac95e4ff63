/*
 * Button listener that uses its state to pick one of four actions. State 0 copies the device code,
 * state 1 copies the full promotion text and state 2 copies the invite link, each under its own
 * clip label and each followed by a toast. Any other state opens the text as a URI through an
 * ACTION_VIEW intent.
 */
package app.activation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class CopyClickListener implements View.OnClickListener {
    public final int state;
    public final Activity activity;
    public final String text;

    /**
     * The argument order is activity, text, then state. The text is the copied value, or the URI
     * to open in the default case.
     */
    public CopyClickListener(Activity activity, String str, int i) {
        this.state = i;
        this.activity = activity;
        this.text = str;
    }

    @Override
    public final void onClick(View v) {
        switch (this.state) {
            case 0:
                Activity context = this.activity;
                Object systemService = context.getSystemService("clipboard");
                // A clipboard service that is missing or of another type skips the copy, but the
                // toast still reports it.
                ClipboardManager cm = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                String targetText = this.text;
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("HawkEyeDeviceCode", targetText));
                }
                // The short toast echoes the copied device code back to the user.
                Toast.makeText(context, "✅ 已复制本机设备码：" + targetText, Toast.LENGTH_SHORT).show();
                return;
            case 1:
                Activity context3 = this.activity;
                Object systemService3 = context3.getSystemService("clipboard");
                ClipboardManager cm3 = systemService3 instanceof ClipboardManager ? (ClipboardManager) systemService3 : null;
                if (cm3 != null) {
                    cm3.setPrimaryClip(ClipData.newPlainText("HawkEyeInvitePromo", this.text));
                }
                // This toast is long and does not repeat the copied text.
                Toast.makeText(context3, "✅ 已复制完整推广文案与您的专属链接！快去微信群/家长群/小红书粘贴分享吧", Toast.LENGTH_LONG).show();
                return;
            case 2:
                Activity context4 = this.activity;
                Object systemService4 = context4.getSystemService("clipboard");
                ClipboardManager cm4 = systemService4 instanceof ClipboardManager ? (ClipboardManager) systemService4 : null;
                String targetText4 = this.text;
                if (cm4 != null) {
                    cm4.setPrimaryClip(ClipData.newPlainText("HawkEyeInviteUrl", targetText4));
                }
                // The short toast echoes the copied link.
                Toast.makeText(context4, "✅ 已复制专属推广链接：" + targetText4, Toast.LENGTH_SHORT).show();
                return;
            default:
                Activity context5 = this.activity;
                try {
                    // Uri.parse does no validation. If no app can handle the intent, the exception
                    // is caught and the click does nothing.
                    context5.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.text)));
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }
}
