/*
 * Drives MainActivity through Host to check the licence flow, the remote printing dialogs, the
 * timed status banner and the crash-diagnostics step at start-up. Most tests start with a printer
 * scan that finds nothing, act on a view by its id name, and then run the main looper until the
 * LicenceServer has logged a request or a dialog is showing. Only then do they assert on the
 * activity's fields, such as isPro and the billing manager's LAN status.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import launcher.Host;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Pro and its refusal, the remote print centre and its help, the status banner, crash diagnostics. */
public class LicenceAndStatusJobsTest extends ScreenTest {
    @Test
    public void restoringPurchasesIsRefusedAndTheAppStaysFree() {
        startUnconnected(null);
        host.tap("btnRecoverPurchase");
        // A logged LicenceServer request shows the round trip ran, and the extra 500 ms lets its
        // reply reach the screen before isPro is read.
        assertTrue(host.waitUntil(20000, () -> !licence.requests().isEmpty()));
        host.waitFor(500);
        assertFalse(host.activity.isPro);
        assertTrue(host.text("btnTopProBadge").contains("升级 Pro"));
        assertEquals(View.VISIBLE, host.find("btnUnlockProBottom").getVisibility());
    }

    @Test
    public void anActivationCodeIsRefused() {
        startUnconnected(null);
        // A code-shaped string is typed into the printer address field; the wait below shows that
        // the connect button then sent a request to the LicenceServer.
        host.type("etPrinterIp", "HE1-ABCD-EFGH-IJKL");
        host.tap("btnConnectPrinter");
        assertTrue(host.waitUntil(20000, () -> !licence.requests().isEmpty()));
        host.waitFor(500);
        assertFalse(host.activity.billingManager.getLanStatus().valid);
        assertFalse(host.activity.isPro);
    }

    @Test
    public void unlockingProOffersThePurchase() {
        startUnconnected(null);
        host.tap("btnTopProBadge");
        // Tapping the badge opens a dialog, but opening it must not turn Pro on by itself.
        waitDialog();
        assertFalse(host.activity.isPro);
    }

    @Test
    public void opensTheRemotePrintCentre() {
        startUnconnected(null);
        host.tap("btnRemotePrintCenter");
        waitDialog();
        assertNotNull(host.activity.errorDialog);
        assertTrue(host.activity.errorDialog.isShowing());
    }

    @Test
    public void explainsRemotePrinting() {
        startUnconnected(null);
        host.tap("btnRemoteTutorial");
        waitDialog();
        assertTrue(host.show().contains("19180"));
    }

    @Test
    public void showsAStatusBannerForAWhile() {
        startUnconnected(null);
        // The banner is asked to last 1000 ms and the wait allows 5000 ms; tvFontBanner carries
        // the text, while label4 is the view checked for GONE.
        host.activity.showBanner("Fonts ready", true, 1000);
        assertEquals("Fonts ready", host.text("tvFontBanner"));
        assertTrue(host.waitUntil(5000, () -> host.activity.binding.label4.getVisibility() == View.GONE));
    }

    @Test
    public void turnsOffTheNativeStageThatCrashedLastTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The diagnostics prefs and the stage file are written before the start so the start reads
        // them, and crashReportingStarted is cleared so this start runs the check again.
        app.getSharedPreferences("hawkeye_crash_diag_prefs", 0).edit().putInt("last_seen_version_code", 109).commit();
        Files.write(new File(app.getCacheDir(), "hawkeye_active_stage.txt").toPath(), "vk_upscale\n".getBytes(StandardCharsets.UTF_8));
        MainActivity.crashReportingStarted = false;
        noScan();
        host = Host.start((File) null);
        // The start must create the flag file and remove the stage file it read.
        assertTrue(new File(app.getCacheDir(), "hawkeye_disable_vk_fp16.flag").exists());
        assertFalse(new File(app.getCacheDir(), "hawkeye_active_stage.txt").exists());
    }
}
