package com.zallevex.brotherprint.ui;
import app.activation.BillingManager;
import app.activation.DialogTask;
import app.activation.LicenseRestoreRequestCoroutine;

import app.imaging.DocumentEnhancer;

import app.invite.Preconditions;

import app.printer.DuplexCatalog;
import app.printer.MediaSource;
import app.printer.OutputBin;
import app.printer.PrinterOptionUtils;
import app.printer.Transport;

import app.calls.CachedPairing;
import app.calls.HomeGatewayRelay;

import app.convert.DocSuperResOnnxEngine;
import app.convert.FontHelper;
import app.convert.ImageCache;
import app.convert.ImpositionMode;
import app.convert.PageLayout;
import app.convert.PageSelection;
import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.convert.SourcePageA3Analysis;

import app.preview.ActivityAction;
import app.preview.CleanupMode;
import app.preview.DialogActionListener;
import app.preview.PageRange2;
import app.preview.PreviewResetTask;
import app.preview.PrintActionClickListener;
import app.preview.ProceedCallback;
import app.preview.UriResultCallback;

import app.printing.PrinterUtils;

import app.text.TextUtil;

import app.ui.ActivityHelper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import ui.binding.ScreenViews;

public final class MainActivity extends AppCompatActivity {

    public static final int PRIMARY_LIMIT;
    public static final int SECONDARY_LIMIT;

    public BillingManager billingManager;
    public Job backgroundJob;
    public Job previewJob;
    public Job prefetchJob;

    // preview + dialogs
    public ActivityHelper previewController;
    public AlertDialog progressDialog;
    public Dialog alertDialog;
    public Dialog errorDialog;
    public AlertDialog confirmDialog;

    // printer state
    public String ippPath;
    public boolean duplexSupported;
    public String rawMediaSource;
    public String rawOutputBin;
    public ScreenViews binding;
    public int copies = 1;
    public final LinkedHashMap bitmapCache = new LinkedHashMap<>();
    public String printerAddress = "";
    public String printerName = "";
    public Transport transport = Transport.RAW_9100;
    public Object mediaSourceOptions;
    /**
     * Both option lists start from the same empty list until a printer is applied.
     */
    public Object binOptions = mediaSourceOptions = CollectionsKt.emptyList();
    public MediaSource paperSource = MediaSource.AUTO;
    public OutputBin outputBin = OutputBin.AUTO_DEFAULT;
    public PageSelection pageFilter = PageSelection.ALL;
    public PrintDpi resolution = PrintDpi.DPI_600;
    public CleanupMode colorMode = CleanupMode.PC_NATURAL;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    public boolean autoFit = true;
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));

    @Override
    public final void onDestroy() {
        Job job = this.previewJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        job = this.prefetchJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }

        FontHelper.releaseAll();

        // close preview dialog
        ActivityHelper preview = this.previewController;
        if (preview != null) {
            Dialog dialog = (Dialog) preview.dialog;

            // Dismissing a dialog during teardown can throw. Failures are ignored so the rest of
            // onDestroy still runs.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable th) {
            }
        }
        this.previewController = null;

        // dismiss dialogs
        dismissSafely(this.progressDialog);
        this.progressDialog = null;

        dismissSafely(this.alertDialog);
        this.alertDialog = null;

        dismissSafely(this.errorDialog);
        this.errorDialog = null;

        dismissSafely(this.confirmDialog);
        this.confirmDialog = null;

        // billing cleanup
        BillingManager billing = this.billingManager;

        CoroutineScopeKt.cancel(billing.scope, (CancellationException) null);

        Set activeDialogs = billing.activeDialogs;

        List copy;
        // The set is copied while holding its lock, so the dismiss loop below walks a snapshot
        // rather than the live set.
        synchronized (activeDialogs) {
            Set dialogsRef = billing.activeDialogs;
            copy = CollectionsKt.toList(dialogsRef);
        }

        billing.activeDialogs.clear();

        for (Dialog d : (List<Dialog>) copy) {
            try {
                if (d.isShowing()) {
                    d.dismiss();
                }
            } catch (Throwable th) {
            }
        }

        billing.dismissSafely(billing.updateDialog);
        billing.updateDialog = null;

        // The superclass call comes last, after every dialog and job reference has been released.
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        this.clearPreviews();
        ActivityHelper preview = this.previewController;
        if (preview != null) {
            try {
                ((PreviewResetTask) preview.resetTask).run();
            } catch (Throwable th) {
            }
        }
        FontHelper.trimCaches();
        ImageCache.clear();
        DocumentEnhancer.clearCaches(true);
        DocSuperResOnnxEngine.sessionHolder = null;
        HawkeyeNativeAi.INSTANCE.trimArena();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls see the newest intent, not the launch intent.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        BillingManager billing = this.billingManager;

        new WeakReference<>(this);
        long now = System.currentTimeMillis();

        // Restore requests are throttled to one per 10 s. Resumes at t and t+4000 ms start one
        // request, and a resume at t+10000 ms starts another. The timestamp is updated before the
        // launch, so quick repeat resumes don't stack requests.
        if (now - billing.lastCheckMillis >= 10000L) {
            billing.lastCheckMillis = now;

            BuildersKt.launch(
                billing.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new LicenseRestoreRequestCoroutine(billing, this, null)
            );
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enums are stored by name. The raw source and bin values may be null.
        outState.putString("state_session_paper_source", this.paperSource.name());
        outState.putString("state_session_raw_media_source", this.rawMediaSource);
        outState.putString("state_session_output_bin", this.outputBin.name());
        outState.putString("state_session_raw_output_bin", this.rawOutputBin);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Heavy means TRIM_MEMORY_BACKGROUND or higher, or RUNNING_CRITICAL. Moderate adds
        // UI_HIDDEN and RUNNING_LOW. Other levels, such as RUNNING_MODERATE, free nothing.
        boolean heavy = level >= 40 || level == 15;
        boolean moderate = heavy || level == 20 || level == 10;

        if (moderate) {
            this.clearPreviews();

            ActivityHelper preview = this.previewController;
            if (preview != null) {
                try {
                    ((PreviewResetTask) preview.resetTask).run();
                } catch (Throwable th) {
                }
            }

            FontHelper.trimCaches();
            ImageCache.clear();
            DocumentEnhancer.clearCaches(heavy);

            // The super-resolution session is dropped only under heavy pressure. onLowMemory
            // always drops it.
            if (heavy) {
                DocSuperResOnnxEngine.sessionHolder = null;
            }

            HawkeyeNativeAi.INSTANCE.trimArena();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }

        BillingManager billing = this.billingManager;

        SharedPreferences prefs = billing.prefs;
        String bound = prefs.getString("bound_inviter_hex10_v1", "");
        if (bound == null) bound = "";
        // A stored inviter of exactly 10 characters counts as already bound, and the clipboard is
        // left alone.
        if (bound.length() == 10) {
            return;
        }
        if (prefs.getBoolean("clipboard_inv_checked_v1", false)) {
            return;
        }

        try {
            Object svc = this.getSystemService("clipboard");
            ClipboardManager cm = (svc instanceof ClipboardManager) ? (ClipboardManager) svc : null;
            if (cm == null || !cm.hasPrimaryClip()) {
                return;
            }

            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) {
                return;
            }

            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item != null ? item.coerceToText(this) : null;
            String raw = text != null ? text.toString() : null;
            String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
            String inviter = trimmed == null ? "" : trimmed;

            // The once-only flag is set only after a clip with at least one item is found, so an
            // empty clipboard doesn't use up the check. Once set, the clipboard is never read
            // again, even if the text turns out invalid.
            prefs.edit().putBoolean("clipboard_inv_checked_v1", true).apply();

            String normalized = Preconditions.normalizeInviteCode(inviter, true);
            // The device's own code is never bound as its own inviter.
            if (normalized == null || normalized.equals(billing.getDeviceCode())) {
                return;
            }

            billing.bindInviter(this, normalized, false, null);
        } catch (Throwable th) {
        }
    }

    // ---- Paper source ----

    public final void setPaperSource(MediaSource source, String rawValue) {
        this.paperSource = source;
        this.rawMediaSource = PrinterOptionUtils.resolvePaperSource(source, (Collection) this.mediaSourceOptions, rawValue);

        this.updateSourceAndTray();

        // Choosing a specific tray while using system printing triggers a warning toast; the
        // selection is still stored.
        if (source != MediaSource.AUTO && this.transport == Transport.SYSTEM_PRINT) {
            Toast.makeText(this, this.getString(2131624602), 1).show();
        }

        ScreenViews views = this.binding;

        String label;
        // Branches on enum ordinal, so reordering MediaSource constants changes which label each
        // source gets.
        switch (source.ordinal()) {
            case 0:
                label = this.getString(2131624548);
                break;
            case 1:
            case 2:
                label = this.getString(2131624549, source.displayName(this.rawMediaSource));
                break;
            default:
                String raw = this.rawMediaSource;
                boolean zh = TextUtil.isLanguage("zh");
                String label_val = source.labelEn;

                // A custom IPP source shows its raw tray name in the label. Otherwise zh locales
                // get labelZh and others get labelEn.
                if (source == MediaSource.CUSTOM_IPP_SOURCE && raw != null && !StringsKt.isBlank(raw)) {
                    String prefix = zh ? "\u7eb8\u76d8 (" : "Tray (";
                    label_val = TextUtil.concat(prefix, raw, ")");
                } else if (zh) {
                    label_val = source.labelZh;
                }

                label = this.getString(2131624550, label_val);
                break;
        }

        views.label9.setText(label);
    }

    // ---- Page parity ----

    public final void setPageParity(PageSelection parity) {
        this.pageFilter = parity;

        ScreenViews views = this.binding;

        // 0 is VISIBLE and 8 is GONE. The range input appears only for CUSTOM, and the checkbox
        // only for EVEN.
        int customVis = (parity == PageSelection.CUSTOM) ? 0 : 8;
        views.inputField.setVisibility(customVis);

        views = this.binding;

        int evenVis = (parity == PageSelection.EVEN) ? 0 : 8;
        views.optionCheckBox.setVisibility(evenVis);

        this.updatePageFilterButtons();
        this.updatePageIndicator();
    }

    // ---- Copies ----

    public final void setCopies(int value) {
        int clamped = RangesKt.coerceIn(value, 1, 99);
        // The controls are refreshed even when the value is unchanged. The page indicator is
        // refreshed only on a real change.
        if (this.copies != clamped) {
            this.copies = clamped;
            this.updateCopyControls();
            this.updatePageIndicator();
        } else {
            this.updateCopyControls();
        }
    }

    // ---- Apply printer selection ----

    public final void setPrinter(String address, String name, Transport transport,
                                 String ippPath, boolean duplexSupported,
                                 List mediaSources, List outputBins) {
        String trimmedAddr = StringsKt.trim(address).toString();
        String trimmedName = StringsKt.trim(name).toString();
        // A name that is empty after mapping falls back to "Printer (<address>)".
        if (trimmedName.length() == 0) {
            trimmedName = TextUtil.concat("Printer (", trimmedAddr, ")");
        }

        // Decided before the fields are overwritten below: cached option lists and raw source/bin
        // values from the previous printer are reused only when the address is the same.
        boolean sameAddr = StringsKt.equals(trimmedAddr, this.printerAddress, true);

        // Look up a cached pairing for gateway printers
        CachedPairing cached = null;
        // The pairing cache is consulted for gateway transports and also for any address that
        // looks like a gateway code.
        if (transport == Transport.REMOTE_GATEWAY) {
            String code = PrinterUtils.toGatewayCode(trimmedAddr);
            cached = HomeGatewayRelay.getCachedPairing(code);
        } else {
            if (PrinterUtils.isGatewayCode(trimmedAddr)) {
                String code = PrinterUtils.toGatewayCode(trimmedAddr);
                cached = HomeGatewayRelay.getCachedPairing(code);
            }
        }

        // Source list priority: the list passed in, then a cached gateway pairing, then the
        // current options only if the address is unchanged, and an empty list otherwise.
        Object sourceList = mediaSources != null
            ? mediaSources
            : (cached != null
                ? cached.supportedMediaSources
                : (sameAddr ? this.mediaSourceOptions : CollectionsKt.emptyList()));

        ArrayList mappedSources = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) sourceList, 10));
        for (Object o : (Iterable) sourceList) {
            String s = (String) o;
            mappedSources.add(StringsKt.trim(s).toString());
        }

        // After the mapping, empty entries are dropped. Duplicates are then compared
        // case-insensitively with Locale.ROOT and the first spelling is kept. For example,
        // ["Tray1", "", "TRAY1", "Manual"] becomes ["Tray1", "Manual"], in that order.
        ArrayList filteredSources = new ArrayList();
        for (Object item : mappedSources) {
            if (((String) item).length() > 0) {
                filteredSources.add(item);
            }
        }

        HashSet seen = new HashSet();
        ArrayList deduped = new ArrayList();
        for (Object item : filteredSources) {
            String key = ((String) item).toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                deduped.add(item);
            }
        }

        Object binList = outputBins != null
            ? outputBins
            : (cached != null
                ? cached.supportedOutputBins
                : (sameAddr ? this.binOptions : CollectionsKt.emptyList()));

        ArrayList mappedBins = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) binList, 10));
        for (Object o : (Iterable) binList) {
            String s = (String) o;
            mappedBins.add(StringsKt.trim(s).toString());
        }

        ArrayList filteredBins = new ArrayList();
        for (Object item : mappedBins) {
            if (((String) item).length() > 0) {
                filteredBins.add(item);
            }
        }

        HashSet seenBins = new HashSet();
        ArrayList dedupedBins = new ArrayList();
        for (Object item : filteredBins) {
            String key = ((String) item).toLowerCase(Locale.ROOT);
            if (seenBins.add(key)) {
                dedupedBins.add(item);
            }
        }

        // Duplex is also assumed for DEMO and SYSTEM_PRINT transports, and for names matched by
        // DuplexCatalog, even when the caller passed false.
        boolean duplex = duplexSupported;
        if (!duplex) {
            boolean duplexTransport = DuplexCatalog.supportsDuplex(trimmedName) || transport == Transport.DEMO || transport == Transport.SYSTEM_PRINT;
            duplex = duplexTransport;
        }

        this.printerAddress = trimmedAddr;
        this.printerName = trimmedName;
        this.transport = transport;
        this.ippPath = ippPath;
        this.duplexSupported = duplex;
        this.mediaSourceOptions = deduped;
        this.binOptions = dedupedBins;

        // The raw value is re-resolved against the new deduplicated list. The previous raw value
        // is passed as a hint only for the same address, so a tray name never carries over to a
        // different printer.
        this.rawMediaSource = PrinterOptionUtils.resolvePaperSource(this.paperSource, deduped, sameAddr ? this.rawMediaSource : null);
        this.rawOutputBin = PrinterOptionUtils.resolveOutputBin(this.outputBin, dedupedBins, sameAddr ? this.rawOutputBin : null);

        ScreenViews views = this.binding;

        views.secondInputField.setText(trimmedAddr);

        // persist settings
        android.content.SharedPreferences prefs = this.getSharedPreferences("zallevex_printer_settings", 0);
        // The option lists are stored joined with commas. apply() writes asynchronously.
        prefs.edit()
            .putString("last_printer_ip", trimmedAddr)
            .putString("last_printer_name", trimmedName)
            .putString("last_printer_transport", this.transport.name())
            .putString("last_printer_ipp_path", this.ippPath)
            .putBoolean("last_printer_supports_duplex", duplex)
            .putString("last_printer_media_sources", CollectionsKt.joinToString(deduped, ",", "", "", -1, "...", null))
            .putString("last_printer_output_bins", CollectionsKt.joinToString(dedupedBins, ",", "", "", -1, "...", null))
            .apply();

        views = this.binding;
        views.layout4.setVisibility(0);
        views = this.binding;
        views.layout5.setVisibility(8);

        String suffix = this.getString(2131623977);

        String displayName = trimmedName;
        // The duplex suffix is added only for duplex, non-demo printers and only when the contains check
        // against the stripped suffix fails, which keeps it from being appended twice.
        if (duplex) {
            CharSequence suffixStripped = StringsKt.trim(suffix).toString();
            if (transport != Transport.DEMO && !StringsKt.contains(trimmedName, suffixStripped, false)) {
                displayName = trimmedName + suffix;
            }
        }

        views = this.binding;

        String labelText = this.getString(2131624541, displayName);
        views.label1.setText(labelText);

        this.refreshActionLabel();
        this.updateSourceAndTray();
    }

    // ---- Print confirmation dialog ----

    public final void showPrintConfirmation(PdfMeta meta, boolean flag) {
        // A finishing or destroyed activity can't show dialogs, so nothing is built.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }

        PageLayout pageLayout = meta.a3Analysis;
        int sourcePages = meta.sourcePageCount;

        // Without an analysis, one placeholder page is built per source page, with at least one. A
        // sourcePageCount of 0 gives a single placeholder.
        if (pageLayout == null) {
            int pageCount = sourcePages < 1 ? 1 : sourcePages;
            ArrayList pageList = new ArrayList(pageCount);
            for (int i = 0; i < pageCount; i++) {
                pageList.add(new SourcePageA3Analysis(i, false, 0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, 0, false, 32764));
            }
            pageLayout = new PageLayout(pageList, pageCount, 0);
        }

        boolean hasA3 = pageLayout.hasA3Pages();
        ImpositionMode curMode = meta.a3SplitMode;
        ImpositionMode shrinkMode = ImpositionMode.NONE_SHRINK_1_A4;

        // Simple case - no A3 pages, using shrink mode
        if (!hasA3 && curMode == shrinkMode) {
            this.showPreviewDialog(meta);
            return;
        }

        // Manual split mode
        if (!hasA3 && curMode == ImpositionMode.SPLIT_MANUAL_CUSTOM) {
            // The current dialog is dismissed before the field is replaced, so the old one isn't
            // left showing without a reference.
            AlertDialog pd = this.progressDialog;
            if (pd != null) {
                pd.dismiss();
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(this.getString(2131624102));
            builder.setMessage(this.getString(2131624101, meta.pageCount, sourcePages));

            builder.setPositiveButton(this.getString(2131624093), new PrintActionClickListener(this, meta, 1));
            builder.setNegativeButton(this.getString(2131624094), new DialogActionListener(this, 6));
            builder.setNeutralButton(this.getString(2131624265), null);

            this.progressDialog = builder.create();
            this.progressDialog.show();
            return;
        }

        // Build split description
        AlertDialog pd = this.progressDialog;
        if (pd != null) {
            pd.dismiss();
        }

        int splitCount = pageLayout.splitPlan().pagesFor(ImpositionMode.SPLIT_2_A4_SEQUENTIAL).size();
        // The proceed button's label depends on whether the current mode is the shrink mode.
        String actionLabel = (curMode != shrinkMode)
            ? this.getString(2131624094)
            : this.getString(2131624091);

        // Build content view
        float density = this.getResources().getDisplayMetrics().density;

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1); // vertical
        // Padding is given in dp and converted to pixels. At density 2.0 this is 44, 16, 44 and 36
        // px.
        layout.setPadding(
            (int)(22.0f * density), (int)(8.0f * density),
            (int)(22.0f * density), (int)(18.0f * density)
        );

        TextView infoText = new TextView(this);
        infoText.setText(this.getString(2131624105, pageLayout.a3PageCount, splitCount));
        infoText.setTextSize(14.0f);
        infoText.setTextColor(Color.parseColor("#334155"));
        infoText.setLineSpacing(0.0f, 1.22f);
        infoText.setPadding(0, 0, 0, (int)(14.0f * density));
        layout.addView(infoText);

        String texamineLabel = this.getString(2131624096);
        MaterialButton btnExamine = createActionButton(this, density, texamineLabel, "#2563EB", "#FFFFFF", null, new ActivityAction(this, 7));
        layout.addView(btnExamine);

        String retryLabel = this.getString(2131624095);
        MaterialButton btnRetry = createActionButton(this, density, retryLabel, "#EEF2FF", "#3730A3", "#A5B4FC", new ActivityAction(this, 9));
        layout.addView(btnRetry);

        String shrinkLabel = this.getString(2131624092);
        MaterialButton btnShrink = createActionButton(this, density, shrinkLabel, "#ECFDF5", "#047857", "#6EE7B7", new DialogTask(this, 3, meta));
        layout.addView(btnShrink);

        MaterialButton btnProceed = createActionButton(this, density, actionLabel, "#F8FAFC", "#475569", "#CBD5E1",
            new ProceedCallback(this, flag, meta));
        layout.addView(btnProceed);

        scrollView.addView(layout);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(this.getString(2131624106));
        dialogBuilder.setView(scrollView);
        this.progressDialog = dialogBuilder.create();
        this.progressDialog.show();
    }

}
