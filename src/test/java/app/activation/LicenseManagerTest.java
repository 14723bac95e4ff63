/*
 * Drives the licence manager under Robolectric against a local LicenceServer that refuses every
 * request. Each test calls one entry point (typed codes, the restore and heartbeat coroutines,
 * inviter binding, the invite, update and purchase dialogs, token checks), then reads what the
 * server recorded and the dialogs, toasts and preferences that followed. setUp points the licence
 * URL property at the server before the manager is built, and tearDown cancels both manager scopes
 * before restoring the property and closing the server. Results arrive from background coroutines,
 * so waitFor polls while idling the main looper. assertFree is the shared end check that nothing
 * became paid.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zallevex.brotherprint.billing.PrintSettings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import org.json.JSONObject;
import testsupport.SavedSetting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.licence.DownloadHost;
import standin.licence.LicenceServer;

/**
 * The licence jobs run against the stand-in licence server, which refuses everything: each
 * request the app sends has the right shape, every refusal leaves the device free, and no code,
 * token or reply turns into Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private LicenceServer server;
    private Activity activity;
    private LicenseManager manager;
    /**
     * Synchronized because the manager's coroutines may report Pro states off the test thread
     * while a test reads the list.
     */
    private final List<Object> proUpdates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = new LicenceServer();
        // Set before the LicenseManager is constructed, so the server URL is already in place when
        // the manager starts.
        System.setProperty("zallevex.licence.urls", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records each Pro state the manager reports; assertFree fails if TRUE ever appears.
        manager = new LicenseManager(activity.getApplicationContext(), v -> {
            proUpdates.add(v);
            return Unit.INSTANCE;
        });
    }

    /**
     * Field initializers run before setUp, so this captures the property's value before setUp
     * overwrites it, and restore puts that earlier value back.
     */
    private final SavedSetting savedSetting = new SavedSetting("zallevex.licence.urls");

    @After
    public void tearDown() {
        // The scopes are cancelled first so pending coroutines stop before the server they talk to
        // is closed.
        CoroutineScopeKt.cancel(manager.scope, null);
        CoroutineScopeKt.cancel(manager.ioScope, null);
        savedSetting.restore();
        server.close();
    }

    @Test
    public void cardCodeTypedIsSentToTheServerAndItsRefusalLeavesTheDeviceFree() {
        AtomicBoolean activated = new AtomicBoolean();
        // Leading and trailing spaces, lower case and a full-width hyphen: the server must receive
        // "XY-ABCD-1234-EFGH", trimmed, upper-cased and with an ASCII hyphen.
        boolean now = manager.redeemInput(activity, " xy－abcd-1234-efgh ", () -> {
            activated.set(true);
            return Unit.INSTANCE;
        });

        // False means nothing was activated on the spot; the server's answer comes later, as the
        // refusal dialog.
        assertFalse(now);
        AlertDialog refusal = waitForDialog("❌ 激活未通过");
        assertTrue(String.valueOf(shadowOf(refusal).getMessage()).startsWith("卡密无效或已被使用"));
        LicenceServer.Request sent = single("activate");
        assertNull(sent.problem);
        assertEquals("XY-ABCD-1234-EFGH", sent.fields.get("card_code"));
        assertEquals(manager.getDeviceCode(), sent.fields.get("device_code"));
        assertFalse(activated.get());
        assertFree();
        // The refusal must leave the free allowance of three LAN prints untouched.
        assertEquals(3, new PrintSettings(activity).lanRemaining());
    }

    @Test
    public void activationCodeIsCheckedOnTheDeviceAndRefused() {
        AtomicBoolean activated = new AtomicBoolean();
        // A code with the HE1- prefix is judged on the device: no request may reach the server and
        // nothing may be saved under the token-set key.
        boolean now = manager.redeemInput(activity, "HE1-eyJ0aWVyIjo1LCJleHAiOjY1NTM1fQ.c2lnbmVk", () -> {
            activated.set(true);
            return Unit.INSTANCE;
        });

        assertFalse(now);
        assertFalse(activated.get());
        // Read without waitFor: the refusal is expected to be showing as soon as redeemInput
        // returns.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("❌ 激活未通过", String.valueOf(shadowOf(refusal).getTitle()));
        assertTrue(server.requests().isEmpty());
        assertNull(manager.prefs.getStringSet("he1_tokens_v1", null));
        assertFree();
    }

    @Test
    public void licenceIsRestoredAtStartAndOnResumeFromTheServer() {
        // As MainActivity's onCreate and onResume launch them.
        BuildersKt.launch(manager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LicenseRestoreCoroutine(manager, false, null, null));
        BuildersKt.launch(manager.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LicenseRestoreRequestCoroutine(manager, null, null));

        // Each of the two coroutines sends one restore request, so exactly two are expected.
        waitFor("two restore requests", () -> server.requests("restore").size() == 2);
        for (LicenceServer.Request r : server.requests("restore")) {
            assertNull(r.problem);
            assertEquals(manager.getDeviceCode(), r.fields.get("device_code"));
        }
        waitFor("the start-up Pro state", () -> !proUpdates.isEmpty());
        // The start-up path must report FALSE as its first Pro state.
        assertEquals(Boolean.FALSE, proUpdates.get(0));
        assertFree();
    }

    @Test
    public void heartbeatsReportThePrintedPages() {
        // After a print (SocketPrintTask: a demo print reports its pages as not real) ...
        Heartbeat afterPrint = new Heartbeat(manager, 4, 0, activity);
        // Four pages printed, none of them real; the lambda is cast to Function2 so execute can
        // run with the coroutine's continuation.
        BuildersKt.launch(manager.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) (s, c) -> afterPrint.execute((Continuation) c));
        // ... and when the status refresh sees the page total change.
        BuildersKt.launch(manager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HeartbeatCoroutine(manager, null));

        waitFor("two heartbeats", () -> server.requests("heartbeat").size() == 2);
        boolean sawDeltas = false;
        // Only some heartbeats need to carry deltas, so each one that has printed_delta is
        // checked, and sawDeltas requires at least one.
        for (LicenceServer.Request r : server.requests("heartbeat")) {
            assertNull(r.problem);
            if (r.fields.containsKey("printed_delta")) {
                assertEquals("4", r.fields.get("printed_delta"));
                assertEquals("0", r.fields.get("real_printed_delta"));
                sawDeltas = true;
            }
        }
        assertTrue(sawDeltas);
        // Idled once more so any Pro update posted from the heartbeat replies is delivered before
        // assertFree.
        idleMain();
        assertFree();
    }

    @Test
    public void bindingAnInviterKeepsTheCodeAndSendsIt() {
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        Function2 callback = (ok, message) -> {
            results.add(ok);
            results.add(message);
            return Unit.INSTANCE;
        };

        // A deep link's or the clipboard's code; then our own code and a malformed one.
        manager.bindInviter(activity, "abcde 12345", false, callback);
        // Waiting here keeps results in call order: entries 0 and 1 belong to this call, 2 and 3
        // to the device's own code, 4 and 5 to the five-character code.
        waitFor("the bind result", () -> results.size() == 2);
        manager.bindInviter(activity, manager.getDeviceCode(), true, callback);
        manager.bindInviter(activity, "12345", true, callback);

        // single requires exactly one bind request overall, so the own-code and malformed calls
        // must fail without contacting the server.
        LicenceServer.Request sent = single("bind_inviter");
        assertNull(sent.problem);
        assertEquals("ABCDE12345", sent.fields.get("inviter_code"));
        assertEquals("ABCDE12345", manager.prefs.getString("bound_inviter_hex10_v1", null));
        assertEquals(Boolean.FALSE, results.get(0));
        assertEquals("邀请码绑定未通过（stand-in licence server）", results.get(1));
        // The failure message is also shown as a toast.
        assertEquals(ShadowToast.getTextOfLatestToast(), results.get(1));
        assertEquals(6, results.size());
        assertEquals(Boolean.FALSE, results.get(2));
        assertEquals(Boolean.FALSE, results.get(4));
        assertFree();
    }

    @Test
    public void inviteDialogAsksForTheReferralStatus() {
        manager.showInviteDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("🎁 推广领 Pro", String.valueOf(shadowOf(dialog).getTitle()));

        // The referral status is requested after the dialog is shown, so the test waits for it.
        waitFor("the referral status request", () -> server.requests("referral_status").size() == 1);
        assertNull(server.requests("referral_status").get(0).problem);
        idleMain();
        // The refusal changes nothing: the progress shows the cached (empty) counters.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(LicenseManager.buildInviteProgress(0, 0, 0)));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateCheckWithNoUpdateSaysSo() {
        // The membership dialog's "check for updates" button.
        new ActionClickListener(manager, 0, activity).onClick(null);

        waitFor("the up-to-date toast", () -> "✅ 当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(single("check_update").problem);
        // With no update on offer, no dialog may be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        try (DownloadHost host = new DownloadHost()) {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                // Level 0 keeps the 300,000 zero bytes from compressing away, so the download has
                // real size to copy.
                zip.setLevel(0);
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(new byte[300_000]);
            }
            String url = host.put("/app-2.0.apk", apk.toByteArray());

            // What the update dialog's download button does.
            manager.showDownloadProgress(activity, "2.0", url, "", 1_700_000_000L);

            // Either an installer activity start or an AlertDialog whose title begins with the
            // lock sign ends the wait; only the activity start is checked further below.
            waitFor("the installer hand-off", () -> {
                Dialog latest = ShadowDialog.getLatestDialog();
                return shadowOf(activity).peekNextStartedActivity() != null
                        || latest instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) latest).getTitle()).startsWith("🔓");
            });
            // The host records path and user agent joined by " | "; the downloader adds a numeric
            // _cb query parameter to the URL.
            assertTrue(host.requests().get(0).matches("/app-2\\.0\\.apk\\?_cb=\\d+ \\| HawkEyePrint-Updater/1\\.2"));
            File[] apks = activity.getCacheDir().listFiles((dir, name) -> name.endsWith("-1700000000.apk"));
            assertEquals(1, apks.length);
            // Equal lengths show the whole archive was written to the cache file.
            assertEquals(apk.size(), apks[0].length());
            assertEquals(1_700_000_000L, manager.prefs.getLong("installed_apk_mtime_v1", 0));
            Intent install = shadowOf(activity).peekNextStartedActivity();
            if (install != null) {
                assertEquals("application/vnd.android.package-archive", install.getType());
            }
        }
    }

    @Test
    public void purchaseHandsOffToTheMarketplaceAndStaysUnpaid() {
        // The plan dialog opens with ALL_LIFETIME selected; tapping LAN_YEAR must move the
        // selection to it alone.
        manager.purchase(activity, ProductType.ALL_LIFETIME);
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = plans.getWindow().getDecorView();
        findText(root, ProductType.LAN_YEAR.getTitle()).performClick();
        assertTrue(findText(root, ProductType.LAN_YEAR.getTitle()).isSelected());
        assertFalse(findText(root, ProductType.ALL_LIFETIME.getTitle()).isSelected());

        findText(root, "🐟 去闲鱼购买所选套餐").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(confirm).getMessage());
        // The confirmation names the chosen plan with its price in brackets and includes the
        // device code so the sale can be matched to this device.
        assertTrue(message.contains("【" + ProductType.LAN_YEAR.getTitle() + " (" + ProductType.LAN_YEAR.getPriceDisplay() + ")】"));
        assertTrue(message.contains(manager.getDeviceCode()));
        assertTrue(message.startsWith("❗【系统检测提醒】"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();

        // Confirming opens the listing in a VIEW intent; the purchase itself never sends a licence
        // request.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://listing.example/item?tk=EXAMPLE", market.getDataString());
        assertTrue(server.requests().isEmpty());
        assertFree();
    }

    @Test
    public void restorePurchasesFindsNothingOnTheStandIn() {
        manager.restorePurchases(activity);

        waitFor("the restore result", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("未查询到设备码"));
        assertNull(single("restore").problem);
        // An empty restore leaves no licence file, so needsRestore stays true.
        assertFalse(LicenseManager.hasLicenseFile(manager));
        assertTrue(LicenseManager.needsRestore(manager));
        assertFree();
    }

    @Test
    public void cardKeyPatternTellsCodesFromPrinterAddresses() {
        // Lower case, full-width characters and a code embedded in surrounding text must all
        // normalize to a match.
        String[] cards = {"XY-ABCD-1234", "xy-7f3k9q2w", "ＸＹ－ＡＢＣＤ－１２３４", "卡密：XY-Q8W7-E6R5 请在App内激活"};
        for (String typed : cards) {
            assertTrue(typed, LicenseManager.keyPattern.matches(app.common.Preconditions.normalizeCode(typed)));
        }
        // Printer addresses, HE1- tokens, truncated prefixes and remote links must not be taken
        // for card codes.
        String[] others = {"192.168.1.20", "10.0.0.5:9100", "HE1-ABCD-1234", "XY-", "XY-AB", "remote://123456"};
        for (String typed : others) {
            assertFalse(typed, LicenseManager.keyPattern.matches(app.common.Preconditions.normalizeCode(typed)));
        }
    }

    @Test
    public void forgedTokensAreRefusedWhereverTheyComeFrom() throws Exception {
        // The same string is refused by verifyToken, by storeToken and by activateLicense.
        String forged = "HE1-eyJ0aWVyIjo1LCJleHAiOjY1NTM1fQ.c2lnbmVk";
        assertFalse(LicenseManager.verifyToken(forged).valid);
        assertFalse(manager.storeToken(forged, true));
        assertFalse(manager.activateLicense(activity, forged));

        // A server reply that lists tokens, and tokens planted in the store and the anchor file.
        LicenseManager.applyServerResponse(manager, new JSONObject().put("ok", true).put("tokens", new org.json.JSONArray().put(forged)), activity);
        manager.prefs.edit().putStringSet("he1_tokens_v1", Collections.singleton(forged)).commit();
        Files.write(new File(activity.getFilesDir(), "license_anchor_v1").toPath(), forged.getBytes(StandardCharsets.UTF_8));

        assertFree();
        // None of these paths may contact the server.
        assertTrue(server.requests().isEmpty());
    }

    /**
     * Free means both LAN and remote status are invalid, there is no paid licence and no TRUE was
     * ever reported.
     */
    private void assertFree() {
        assertFalse(manager.getLanStatus().valid);
        assertFalse(manager.getRemoteStatus().valid);
        assertFalse(manager.hasPaidLicense());
        assertFalse(proUpdates.contains(Boolean.TRUE));
    }

    /**
     * Fails unless the server received exactly one request for the action.
     */
    private LicenceServer.Request single(String action) {
        List<LicenceServer.Request> sent = server.requests(action);
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog with exactly this title.
     */
    private AlertDialog waitForDialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so work posted by
     * background coroutines runs before the condition is checked.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix; null when none
     * does.
     */
    private static View findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text in tree order, parents before their children.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
