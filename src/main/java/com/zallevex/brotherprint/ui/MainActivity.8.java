package com.zallevex.brotherprint.ui;

import CoordMap.HashUtil;
import CoordMap.PrintSettings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.activation.HeartbeatCoroutine;
import app.activation.LicenseManager;
import app.activation.VerifiedLicense;

import app.printer.PrintController;
import app.printer.Transport;
import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.PdfRenderer2;
import app.convert.ScanFilterMode;
import app.preview.AdjacentPageCacher;
import app.preview.DialogActionListener;
import app.preview.PrintConfirmListener;
import app.preview.UriResultCallback;
import app.preview.MainActivityClickListener;
import app.printing.PrinterUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import buffers.ActivityHelper;

import kotlin.collections.CollectionsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import dates.DateText;

import kotlin.text.StringsKt;

import ui.binding.ScreenViews;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

public final class MainActivity extends AppCompatActivity {

    public PrintSettings quotaManager;

    public LicenseManager billingManager;

    public Job previewJob;

    public ActivityHelper previewController;

    public Job pageLoadJob;

    public Job analysisJob;

    public boolean isPro;

    public ScreenViews binding;

    public PdfRenderer2 pdfRenderer;

    public int copies = 1;

    public String printerAddress = "";

    public Transport transport = Transport.RAW_9100;

    public PrintDpi resolution = PrintDpi.DPI_600;

    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));

    public final ActivityResultLauncher pickPhotosLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 4));

    public final void cachePages(PdfMeta pdf, int totalCtx, int centerPages, boolean smartCrop, boolean noStone, boolean dpStencil, ScanFilterMode batchLuminance) {
        // A preview render or page load already in progress wins, and this call returns without
        // starting a second caching pass.
        if (previewController != null && previewController.isRunning()) return;
        Job loadJob = pageLoadJob;
        if (loadJob != null && loadJob.isActive()) return;

        PrintDpi mode = this.resolution;
        // Cancel the previous caching job first, so only one job at a time writes into the preview
        // cache.
        if (previewJob != null) previewJob.cancel((CancellationException) null);

        // The resolution is read once before launch, so a DPI change made while this job runs does
        // not affect the pages it caches.
        previewJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AdjacentPageCacher(this, totalCtx, pdf, batchLuminance, centerPages, smartCrop, noStone, dpStencil, mode, null));
    }

    // 统一限额计费动作前置检查
    public final void printWithQuota(String totalLabel, List pages) {
        List printPages = pages;
        String ip = printerAddress;
        // With no stored printer address, the trimmed text of the second input field is used. A
        // null field gives an empty address.
        if (ip.length() == 0) {
            Editable text = binding.secondInputField.getText();
            ip = text != null ? StringsKt.trim(text.toString()).toString() : "";
        }

        boolean remote;
        // The remote gateway transport always counts against the remote quota. Any other transport
        // is remote only when the host is classed as remote.
        if (transport != Transport.REMOTE_GATEWAY) {
            ConcurrentHashMap registry = PrintController.registry;
            remote = PrinterUtils.isRemoteHost(ip);
        } else {
            remote = true;
        }

        // The quota is charged per printed sheet of content, not per document. For example, 3
        // pages × 2 copies = 6.
        int qty = pages.size() * copies;

        if (remote) {
            // A valid remote license prints everything and passes false for the last flag, where
            // free-quota prints pass true.
            if (billingManager.getRemoteStatus().valid) {
                startOneSidedPrint(this, pages, copies, resolution, getPagesPerSheet(), binding.switch4.isChecked(), false, null);
                return;
            }

            int remaining = quotaManager.remoteRemaining();
            if (remaining <= 0) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("🌐 远程免费打印额度已用完 (10/10 页)");
                builder.setMessage("您已完整体验了 10 页免费远程异地云打印！\n\n" +
                        "（注：作为『家中打印网关』永久免费；在外网发起远程打印超出 10 页后需开通全能 Pro 会员）\n\n" +
                        "开通【全能打印 Pro】即可同时解锁局域网 + 远程异地全部高阶权益：\n" +
                        "• 🔥 全能 Pro · 年度会员：¥12 / 年（365天局域网+4G/5G外网无限打印）\n" +
                        "• 💎 全能 Pro · 永久买断：¥29.9 / 永久（一次付费终生畅打）");
                builder.setPositiveButton("立即开通全能 Pro (¥12/年 · ¥29.9永久)", new DialogActionListener(this, 7));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }

            // Over quota, a single page keeps the page and cuts copies to the remaining count. For
            // example, 5 copies with 3 left gives 3 copies. Several pages keep only the first
            // `remaining` pages, at one copy each. For example, 4 pages × 2 copies with 3 left
            // gives pages 1–3, once each.
            if (qty > remaining) {
                int reducedCopies = 1;
                if (pages.size() == 1) {
                    int validRemounts = Math.min(remaining, copies);
                    reducedCopies = validRemounts > 0 ? validRemounts : 1;
                }
                List clipped = pages.size() != 1 ? CollectionsKt.take(pages, remaining) : printPages;

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("🌐 远程免费剩余 " + remaining + " 页 vs 解锁全部 " + qty + " 页");
                builder.setMessage("您本次选择了远程打印 " + qty + " 页 (" + totalLabel + ")，当前本机还剩 " + remaining + " 页免费远程打印额度。\n\n" +
                        "• 【使用剩余免费额度】：先免费远程打印前 " + remaining + " 页\n" +
                        "• 【开通全能 Pro (¥12/年 或 ¥29.9永久)】：立即远程打印全部 " + qty + " 页！");
                builder.setPositiveButton(HashUtil.wrapCount(qty, "开通全能 Pro 打全部 ", " 页"), new DialogActionListener(this, 8));
                builder.setNeutralButton("免费远程打印前 " + remaining + " 页", new PrintConfirmListener(this, clipped, reducedCopies, 0));
                builder.setNegativeButton("取消", null);
                builder.show();
            } else {
                // The whole request fits in the remaining remote quota, so it prints in full with
                // the requested copy count.
                startOneSidedPrint(this, pages, copies, resolution, getPagesPerSheet(), binding.switch4.isChecked(), true, null);
            }
            return;
        }

        // On the LAN path, only the LAN license matters. A remote-only license still goes through
        // the daily free limit.
        if (billingManager.getLanStatus().valid) {
            startOneSidedPrint(this, pages, copies, resolution, getPagesPerSheet(), binding.switch4.isChecked(), false, null);
            return;
        }

        int remaining = quotaManager.lanRemaining();
        if (remaining <= 0) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("🏠 今日局域网免费额度已用完 (3/3 页)");
            builder.setMessage("您今天已免费体验了 3 页局域网高清打印。\n\n" +
                    "开通【全能打印 Pro】即可同时解锁局域网 + 远程异地全部高阶权益：\n" +
                    "• 🔥 全能 Pro · 年度会员：¥12 / 年\n" +
                    "• 💎 全能 Pro · 永久买断：¥29.9 / 永久\n" +
                    "• 不限页数整本 PDF / Word / Excel / PPT 局域网与外网远程连续打印 + 试卷去底灰 + 双面向导");
            builder.setPositiveButton("立即开通全能 Pro (¥12/年 · ¥29.9永久)", new DialogActionListener(this, 9));
            builder.setNegativeButton("取消", null);
            builder.show();
            return;
        }

        // 局域网单次免费试打最多 2 页
        int freePages = Math.min(qty, Math.min(2, remaining));
        // This uses the same reduction as the remote path, capped by freePages. For example, qty 6
        // with 3 left gives freePages 2, so one page at 5 copies prints 2 copies.
        int reducedCopies = 1;
        if (pages.size() == 1) {
            int validRemounts = Math.min(freePages, copies);
            reducedCopies = validRemounts > 0 ? validRemounts : 1;
        }
        if (pages.size() != 1) {
            printPages = CollectionsKt.take(pages, freePages);
        }

        if (qty > freePages) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("免费试打验证 vs 解锁全部页数");
            builder.setMessage("您当前选择了打印 " + qty + " 页 (" + totalLabel + ")。\n" +
                    "• 【免费真机试打】：可免费打印所选范围的前 " + freePages + " 页，验证电脑级清晰度（满意后再付款）。\n" +
                    "• 【开通全能 Pro (¥12/年 或 ¥29.9永久)】：立即连续打印全部 " + qty + " 页（同时解锁远程异地无限打印）！");
            builder.setPositiveButton(HashUtil.wrapCount(qty, "开通全能 Pro 打全部 ", " 页"), new DialogActionListener(this, 10));
            builder.setNeutralButton("免费打印前 " + freePages + " 页", new PrintConfirmListener(this, printPages, reducedCopies, 1));
            builder.setNegativeButton("取消", null);
            builder.show();
        } else {
            // Here qty ≤ freePages ≤ 2, so the taken list still holds every page and reducedCopies
            // equals the requested copies.
            startOneSidedPrint(this, printPages, reducedCopies, resolution, getPagesPerSheet(), binding.switch4.isChecked(), true, null);
        }
    }

    // 商业权益布局刷新
    public final void refreshBillingStatus() {
        boolean lanValid = billingManager.getLanStatus().valid;
        boolean remValid = billingManager.getRemoteStatus().valid;
        // isPro is set when either license is valid, while the label below tells LAN, remote and
        // combined apart.
        isPro = lanValid || remValid;

        TextView proButton = binding.button54;
        VerifiedLicense lanStatus = billingManager.getLanStatus();
        VerifiedLicense remoteStatus = billingManager.getRemoteStatus();
        boolean lanPro = lanStatus.valid;
        boolean remotePro = remoteStatus.valid;
        proButton.setText(lanPro && remotePro ? "✨ 全能PRO" : (lanPro ? "✨ 局域网PRO" : (remotePro ? "✨ 远程PRO" : "👑 升级 Pro")));

        TextView tv10 = binding.label10;
        LicenseManager lm = billingManager;
        PrintSettings quota = quotaManager;
        int total = ((SharedPreferences) quota.prefs).getInt("total_printed_pages_ever", 0);
        // 累计打印页数有变化时启动后台任务
        if (lm.lastPageTotal >= 0 && total != lm.lastPageTotal) {
            lm.lastPageTotal = total;
            BuildersKt.launch(lm.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HeartbeatCoroutine(lm, null));
        } else if (lm.lastPageTotal < 0) {
            lm.lastPageTotal = total;
        }

        VerifiedLicense lq = lm.getLanStatus();
        VerifiedLicense rq = lm.getRemoteStatus();
        List entries = LicenseManager.entries;
        // Each side shows "permanent", the expiry date, or the free pages left against that side's
        // fixed allowance of 3 or 10.
        String prefix = lq.valid ? (lq.isPermanent() ? "局域网:永久PRO" : HashUtil.wrap("局域网:PRO(", DateText.formatDate(lq.expireEpochDay), "止)")) : HashUtil.wrapCount(quota.lanRemaining(), "局域网今余 ", "/3页");
        String suffix = rq.valid ? (rq.isPermanent() ? "远程:永久PRO" : HashUtil.wrap("远程:PRO(", DateText.formatDate(rq.expireEpochDay), "止)")) : HashUtil.wrapCount(quota.remoteRemaining(), "远程免费余 ", "/10页");

        tv10.setText(prefix + " · " + suffix);

        // Green text and a hidden upgrade button (GONE) need both licenses. Any missing side shows
        // the button (VISIBLE) again.
        if (lanValid && remValid) {
            binding.label10.setTextColor(Color.parseColor("#059669"));
            binding.button58.setVisibility(8);
        } else {
            binding.label10.setTextColor(Color.parseColor("#64748B"));
            binding.button58.setVisibility(0);
            binding.button58.setText("👑 开通全能 Pro 会员 (¥12/年 · ¥29.9永久 · 解锁局域网+远程无限打印)");
            binding.button58.setOnClickListener(new MainActivityClickListener(this, 0));
        }
    }

}
