package app.activation;

import java.util.List;

public final class ApkInstallCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final g.g_2 dialog;
    public final java.util.concurrent.atomic.AtomicBoolean running;
    public final android.app.Activity activity;
    public final o1.k_2 status;
    public final java.io.File apkFile;
    public final long apkMtime;
    public final String versionName;
    public final o1.p_2 failure;
    public final String downloadUrl;
    public final String fallbackUrl;

    public ApkInstallCoroutine(BillingManager owner, g.g_2 progressDialog, java.util.concurrent.atomic.AtomicBoolean isRunning, android.app.Activity activity, o1.k_2 successRef, java.io.File apkFile, long apkMtime, String latestVersion, o1.p_2 errorRef, String downloadUrl, String fallbackUrl, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.dialog = progressDialog;
        this.running = isRunning;
        this.activity = activity;
        this.status = successRef;
        this.apkFile = apkFile;
        this.apkMtime = apkMtime;
        this.versionName = latestVersion;
        this.failure = errorRef;
        this.downloadUrl = downloadUrl;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        ApkInstallCoroutine coroutine = (ApkInstallCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new ApkInstallCoroutine(owner, dialog, running, activity, status, apkFile, apkMtime, versionName, failure, downloadUrl, fallbackUrl, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // The progress dialog is dismissed before any other check, even if nothing else runs.
        this.owner.dismissSafely(dialog);
        // Nothing further happens while the running flag is still set or the activity is gone.
        if (!this.running.get() && BillingManager.isActivityAlive(this.activity)) {
            // Installation proceeds only when status.a is set and the file is still on disk.
            // Otherwise the retry dialog shows failure.a as the reason.
            if (this.status.a && apkFile.exists()) {
                // The file time is recorded under installed_apk_mtime_v1 before installing, and
                // only when positive.
                if (apkMtime > 0L) {
                    this.owner.prefs.edit().putLong("installed_apk_mtime_v1", apkMtime).apply();
                }
                if (!BillingManager.isActivityAlive(this.activity)) {
                    return Z0.j_2.a;
                }
                // canRequestPackageInstalls exists only from API 26, so older devices go straight
                // to install.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    boolean canInstall = true;
                    // If the permission query throws, the install is attempted as if allowed.
                    try {
                        canInstall = this.activity.getPackageManager().canRequestPackageInstalls();
                    } catch (Exception e) {
                        // 查询失败时按已允许处理
                    }
                    if (!canInstall) {
                        B0.b_2 builder = new B0.b_2(this.activity);
                        g.c_2 params = (g.c_2) builder.b;
                        params.d = "🔓 请开启「允许安装应用」以完成升级";
                        StringBuilder message = new StringBuilder("✅ 新版本 v");
                        message.append(this.versionName);
                        message.append(" 安装包已在 App 内下载完毕！\n\n");
                        message.append("首次在 App 内直接覆盖升级，请点击下方『去开启权限』打开开关，然后返回点击『立即安装』即可完成升级（不会丢失任何会员与打印配置）。");
                        params.f = message.toString();
                        params.m = false;
                        builder.e("1. 去开启权限", new InstallPromptClickListener(this.activity, this.versionName, this.owner, this.apkFile));
                        builder.d("直接尝试安装", new InstallApkClickListener(this.owner, this.activity, this.apkFile, 0));
                        builder.c("取消", null);
                        this.owner.showDialogSafely(this.activity, builder.a());
                        // Without permission, installing happens only through the dialog's
                        // buttons.
                        return Z0.j_2.a;
                    }
                }
                BillingManager.installApk(this.activity, this.apkFile);
            } else {
                B0.b_2 builder = new B0.b_2(this.activity);
                g.c_2 params = (g.c_2) builder.b;
                params.d = "⚠️ App 内下载受阻";
                params.f = "自动下载更新包未完成（原因：" + this.failure.a + "）。\n您可以点击『重试下载』，或直接『用浏览器下载安装』。";
                // Retry reuses the same URLs and file time as this attempt.
                builder.e("⚡ 重试下载", new ClickListener(this.owner, this.activity, this.versionName, this.downloadUrl, this.fallbackUrl, this.apkMtime, 1));
                builder.d("🌐 用浏览器下载", new CopyOrOpenLinkListener(this.activity, this.downloadUrl, 2));
                builder.c("取消", null);
                this.owner.showDialogSafely(this.activity, builder.a());
            }
        }
        return Z0.j_2.a;
    }
}
