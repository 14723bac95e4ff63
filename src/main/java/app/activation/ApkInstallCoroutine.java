/*
 * Decides what happens once an in-app APK download has finished: install the package, ask for the
 * install-unknown-apps permission, or offer a retry. The downloader's result arrives through the
 * status and failure Ref cells. create passes these same cells on, so every instance reads the
 * same values. Nothing is shown unless the running flag is already cleared and isActivityAlive
 * reports true. On success the APK's modification time is saved to preferences. On API 26 and
 * later, canRequestPackageInstalls is checked before LicenseManager.installApk is called, and
 * every dialog goes through showDialogSafely.
 */
package app.activation;

import java.util.List;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class ApkInstallCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final AlertDialog dialog;
    public final java.util.concurrent.atomic.AtomicBoolean running;
    public final android.app.Activity activity;
    public final Ref.BooleanRef status;
    public final java.io.File apkFile;
    /**
     * Modification time of the downloaded APK. Only a value above zero is saved to preferences,
     * and the value is passed to the retry listener unchanged.
     */
    public final long apkMtime;
    public final String versionName;
    public final Ref.ObjectRef failure;
    public final String downloadUrl;
    public final String fallbackUrl;

    public ApkInstallCoroutine(LicenseManager owner, AlertDialog progressDialog, java.util.concurrent.atomic.AtomicBoolean isRunning, android.app.Activity activity, Ref.BooleanRef successRef, java.io.File apkFile, long apkMtime, String latestVersion, Ref.ObjectRef errorRef, String downloadUrl, String fallbackUrl, Continuation completion) {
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

    /** ApkDownloadTask's form: the outcome as a plain flag and error text. */
    public ApkInstallCoroutine(LicenseManager owner, AlertDialog progressDialog, java.util.concurrent.atomic.AtomicBoolean isRunning, android.app.Activity activity, boolean succeeded, java.io.File apkFile, long apkMtime, String latestVersion, String downloadError, String downloadUrl, String fallbackUrl, Continuation completion) {
        // Wraps the plain values in fresh Ref cells so that the main constructor and create can
        // share them. The elements are filled after this() because Java allows no statements
        // before the delegated constructor call.
        this(owner, progressDialog, isRunning, activity, new Ref.BooleanRef(), apkFile, apkMtime, latestVersion, new Ref.ObjectRef(), downloadUrl, fallbackUrl, completion);
        this.status.element = succeeded;
        this.failure.element = downloadError;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        // create builds a new instance bound to the caller's continuation, with the same field
        // values and the same Ref cells. The body then runs synchronously, and Unit is returned
        // whatever the body did.
        ApkInstallCoroutine coroutine = (ApkInstallCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApkInstallCoroutine(owner, dialog, running, activity, status, apkFile, apkMtime, versionName, failure, downloadUrl, fallbackUrl, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the resume value is a Kotlin Result failure; with the Unit passed by invoke,
        // it does nothing.
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // The progress dialog is dismissed before the liveness check, so it closes even when the
        // activity is gone and nothing else will be shown.
        this.owner.dismissSafely(dialog);
        // Nothing is shown while the download is still flagged as running, or when isActivityAlive
        // reports false.
        if (!this.running.get() && LicenseManager.isActivityAlive(this.activity)) {
            // Installation proceeds only when status.element is set and the file is still on disk.
            // Otherwise the retry dialog shows failure.element as the reason.
            if (this.status.element && apkFile.exists()) {
                if (apkMtime > 0L) {
                    // Written under installed_apk_mtime_v1 before the install starts. apply()
                    // makes the write asynchronous, and a zero or negative mtime leaves the stored
                    // value untouched.
                    this.owner.prefs.edit().putLong("installed_apk_mtime_v1", apkMtime).apply();
                }
                // A second liveness check, made after the preference write and just before any
                // install UI is built.
                if (!LicenseManager.isActivityAlive(this.activity)) {
                    return Unit.INSTANCE;
                }
                // canRequestPackageInstalls exists only from API 26, so older releases go straight
                // to installApk.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    boolean canInstall = true;
                    try {
                        canInstall = this.activity.getPackageManager().canRequestPackageInstalls();
                    } catch (Exception e) {
                        // 查询失败时按已允许处理
                    }
                    if (!canInstall) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                        builder.setTitle("🔓 请开启「允许安装应用」以完成升级");
                        StringBuilder message = new StringBuilder("✅ 新版本 v");
                        message.append(this.versionName);
                        message.append(" 安装包已在 App 内下载完毕！\n\n");
                        message.append("首次在 App 内直接覆盖升级，请点击下方『去开启权限』打开开关，然后返回点击『立即安装』即可完成升级（不会丢失任何会员与打印配置）。");
                        builder.setMessage(message.toString());
                        // Not cancelable, so the dialog is closed only through a button; the
                        // negative button has a null listener and only dismisses.
                        builder.setCancelable(false);
                        // The positive button gives activity, version, owner and file to
                        // InstallPromptClickListener. The neutral button gives owner, activity and
                        // file to InstallApkClickListener with kind 0.
                        builder.setPositiveButton("1. 去开启权限", new InstallPromptClickListener(this.activity, this.versionName, this.owner, this.apkFile));
                        builder.setNeutralButton("直接尝试安装", new InstallApkClickListener(this.owner, this.activity, this.apkFile, 0));
                        builder.setNegativeButton("取消", null);
                        this.owner.showDialogSafely(this.activity, builder.create());
                        // Returns without installing; from here on, installation depends on the
                        // dialog's buttons.
                        return Unit.INSTANCE;
                    }
                }
                LicenseManager.installApk(this.activity, this.apkFile);
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                builder.setTitle("⚠️ App 内下载受阻");
                builder.setMessage("自动下载更新包未完成（原因：" + this.failure.element + "）。\n您可以点击『重试下载』，或直接『用浏览器下载安装』。");
                // Retry passes both URLs, the version and the mtime to ClickListener with kind 1.
                // The browser button passes only downloadUrl to CopyOrOpenLinkListener with kind
                // 2.
                builder.setPositiveButton("⚡ 重试下载", new ClickListener(this.owner, this.activity, this.versionName, this.downloadUrl, this.fallbackUrl, this.apkMtime, 1));
                builder.setNeutralButton("🌐 用浏览器下载", new CopyOrOpenLinkListener(this.activity, this.downloadUrl, 2));
                builder.setNegativeButton("取消", null);
                this.owner.showDialogSafely(this.activity, builder.create());
            }
        }
        return Unit.INSTANCE;
    }
}
