/*
 * Builds and shows the result dialog of an update check, using the LicenseManager for shared state
 * and display. When an update exists, it replaces any earlier update dialog, formats size and
 * changelog, and picks forced or optional buttons. It then stores the new dialog in
 * manager.updateDialog and passes it to showDialogSafely with a DialogShowListener attached.
 * Otherwise, when showUpToDate is set, it shows an already-latest dialog with a re-download
 * button. Nothing happens if the activity is no longer alive or neither case applies.
 */
package app.activation;

import android.app.Activity;

import java.util.Arrays;
import java.util.Locale;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.text.StringsKt;

public final class UpdateCheckTask implements Runnable {
    public final LicenseManager manager;
    public final Activity activity;
    public final boolean updateAvailable;
    public final String currentVersion;
    public final String latestVersion;
    public final long fileSize;
    public final long targetVer;
    public final String changelog;
    public final String apkUrl;
    public final String webUrl;
    public final boolean isForcedUpdate;
    public final String updateVersion;
    public final boolean showUpToDate;

    public UpdateCheckTask(LicenseManager manager, Activity activity, boolean updateAvailable, String currentVersion, String latestVersion, long fileSize, long targetVer, String changelog, String apkUrl, String webUrl, boolean isForcedUpdate, String updateVersion, boolean showUpToDate) {
        this.manager = manager;
        this.activity = activity;
        this.updateAvailable = updateAvailable;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.fileSize = fileSize;
        this.targetVer = targetVer;
        this.changelog = changelog;
        this.apkUrl = apkUrl;
        this.webUrl = webUrl;
        this.isForcedUpdate = isForcedUpdate;
        this.updateVersion = updateVersion;
        this.showUpToDate = showUpToDate;
    }

    @Override
    public final void run() {
        LicenseManager billingManager = this.manager;
        Activity activity = this.activity;
        boolean updateAvailable = this.updateAvailable;
        String currentVersion = this.currentVersion;
        String latestVersion = this.latestVersion;
        boolean showUpToDate = this.showUpToDate;
        long fileSize = this.fileSize;
        String changelog = this.changelog;
        String apkUrl = this.apkUrl;
        String webUrl = this.webUrl;
        boolean isForcedUpdate = this.isForcedUpdate;
        String updateVersion = this.updateVersion;
        long targetVer = this.targetVer;
        // Reused per branch: it holds the paid-license title suffix in the update case and the
        // changelog section in the up-to-date case, and stays empty otherwise.
        String str = "";
        if (LicenseManager.isActivityAlive(activity)) {
            if (updateAvailable) {
                try {
                    // The previous dialog is closed before a new one takes the same field, so
                    // repeated checks leave a single update dialog; dismiss errors are ignored.
                    AlertDialog pd = billingManager.updateDialog;
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (Exception ignored) {
                }
                // Bytes are divided by 1048576 and formatted with the US locale, so the decimal
                // point is a dot: 3145728 bytes shows as 3.00 MB. A zero or negative size falls
                // back to fixed approximate text.
                String strSizeDisplay = fileSize > 0 ? String.format(Locale.US, "%.2f MB", Arrays.copyOf(new Object[]{Double.valueOf(fileSize / 1048576.0d)}, 1)) : "约 2.0 MB";
                String update_msg = changelog;
                // Blank includes whitespace-only text, which is replaced by a default two-item
                // note.
                if (StringsKt.isBlank(update_msg)) {
                    update_msg = "1. 修复已知问题并优化打印清晰度与稳定性；\n2. 建议立即升级以获得最佳打印体验。";
                }
                if (billingManager.hasPaidLicense()) {
                    str = " (会员专享端内极速升级)";
                }
                String strTitle = str;
                String strMsg = "当前版本：v" + currentVersion + "  ➔  最新版本：v" + latestVersion + "\n安装包大小：" + strSizeDisplay + "（App 内高速直连下载）\n\n✨ 本次更新内容：\n" + update_msg + "\n\n🛡️ 升级说明：点击下方按钮即可直接在 App 内下载并自动拉起覆盖安装，您的 Pro 会员权益与打印机设置 100% 自动保留！";
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("🚀 发现新版本 v" + latestVersion + strTitle);
                builder.setMessage(strMsg);
                // A forced update cannot be cancelled and offers a browser download instead of postponing
                builder.setCancelable(!isForcedUpdate);
                // The positive button gets no listener here; the show listener set below receives
                // the target version, both URLs and the forced flag.
                builder.setPositiveButton("⚡ 立即在 App 内下载更新", null);
                if (isForcedUpdate) {
                    // The browser option uses kind 1 of CopyOrOpenLinkListener with the APK URL.
                    builder.setNeutralButton("🌐 浏览器下载", new CopyOrOpenLinkListener(activity, apkUrl, 1));
                } else {
                    builder.setNegativeButton("稍后提醒", null);
                    // Ignoring the version passes updateVersion to SwitchingClickListener together
                    // with the manager.
                    builder.setNeutralButton("忽略此版本", new SwitchingClickListener(billingManager, updateVersion, activity));
                }
                AlertDialog updateDialog = builder.create();
                // The dialog is stored before it is shown, so a later run can dismiss it.
                billingManager.updateDialog = updateDialog;
                // Touch-outside cancel is set on the created dialog and follows setCancelable: it
                // is off for forced updates.
                updateDialog.setCanceledOnTouchOutside(!isForcedUpdate);
                updateDialog.setOnShowListener(new DialogShowListener(targetVer, billingManager, activity, updateDialog, latestVersion, apkUrl, webUrl, isForcedUpdate));
                billingManager.showDialogSafely(activity, updateDialog);
                return;
            }
            if (showUpToDate) {
                // The size appears in parentheses only when known, as in " (3.00 MB)", and is
                // empty otherwise.
                String size_info = fileSize > 0 ? " (" + String.format(Locale.US, "%.2f MB", Arrays.copyOf(new Object[]{Double.valueOf(fileSize / 1048576.0d)}, 1)) + ")" : "";
                StringBuilder sb = new StringBuilder();
                sb.append("您当前安装的已是鹰眼打印最新版本 v");
                sb.append(currentVersion);
                sb.append(size_info);
                sb.append("！\n\n");
                // The changelog section is added only when the text is non-empty.
                if (changelog.length() > 0) {
                    str = "📋 本版本更新内容：\n" + changelog + "\n\n";
                }
                sb.append(str);
                sb.append("💡 如需重新覆盖安装最新安装包，也可点击左下方『重新下载安装』。");
                String strMsg2 = sb.toString();
                MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(activity);
                builder2.setTitle("✅ 当前已是最新版本 (v" + currentVersion + ")");
                builder2.setMessage(strMsg2);
                builder2.setPositiveButton("我知道了", null);
                // The re-download button reuses ClickListener kind 0 and passes targetVer as its
                // last long argument.
                builder2.setNeutralButton("⚡ 重新下载安装", new ClickListener(billingManager, activity, latestVersion, apkUrl, webUrl, targetVer, 0));
                billingManager.showDialogSafely(activity, builder2.create());
            }
        }
    }
}
