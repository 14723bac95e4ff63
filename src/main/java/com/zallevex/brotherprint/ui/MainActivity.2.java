package com.zallevex.brotherprint.ui;

import settings.PrintSettings;

import listener.ActivityClickListener;

import app.printer.DuplexMode;
import app.printer.MediaSizeMode;
import app.printer.OutputBinItem;
import app.printer.PaperSourceItem;
import app.printer.PrintController;
import app.printer.PrintJobConfig;
import app.printer.PrintMode;
import app.printer.PrinterDiscovery;
import app.printer.PrinterOptionUtils;
import app.printer.ScaleMode;
import app.printer.Transport;

import app.convert.EffectivePageFilterParams;
import app.convert.PageRenderer3;
import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;

import app.preview.CopiesInputClickListener;
import app.preview.DuplexPlan;
import app.preview.PageRange2;
import app.preview.PdfPrintTask;
import app.preview.PrintActionClickListener;
import app.preview.SocketPrintTask;
import app.preview.UriResultCallback;

import app.printing.PrinterUtils;

import app.activation.DialogTask;

import ui.binding.ScreenViews;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.net.Uri;
import android.text.Editable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Activity that holds the chosen printer, print settings and running background jobs, builds the
 * paper-source and output-bin choice lists, and starts print jobs.
 */
public final class MainActivity extends AppCompatActivity {
    public static final int LIGHT_BACKGROUND_COLOR;
    public PrinterDiscovery deviceConnector;
    public PrintSettings printSettings;
    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public Job loadJob;
    public Job previewJob;
    public Job thumbnailJob;
    public Job prefetchJob;
    public Job exportJob;
    public Job renderJob;
    public Job activeJob;
    public Job previewJob2;
    public String documentName;
    public String rawMediaSource;
    public String rawOutputBin;
    public ScreenViews binding;
    public int copies = 1;

    // --- Printer state ---
    public String printerAddress = "";
    public String printerName = "";
    public Transport transport = Transport.RAW_9100;
    public Object supportedIppKeywords;
    /**
     * Both keyword lists start out sharing one initial value; the choice builders read each as an
     * Iterable of String.
     */
    public Object supportedIppBins = supportedIppKeywords = CollectionsKt.emptyList();

    // --- Settings ---
    public ScaleMode paperSource = ScaleMode.AUTO;
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();

    // --- Activity result launchers ---
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));
    public final ActivityResultLauncher pickImagesLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 2));
    public final ActivityResultLauncher openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new UriResultCallback(this, 3));

    // Convert supportedIppBins to a displayable list of bin names
    public final List outputBinChoices() {
        Regex keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object bins = supportedIppBins;
        int capacity = CollectionsKt.collectionSizeOrDefault((Iterable) bins, 10);
        ArrayList trimmed = new ArrayList<>(capacity);
        Iterator iterator = ((Iterable) bins).iterator();
        while (iterator.hasNext()) {
            trimmed.add(StringsKt.trim((CharSequence) (String) iterator.next()).toString());
        }
        // remove empty, auto and default entries
        ArrayList named = new ArrayList<>();
        for (Object item : trimmed) {
            String bin = (String) item;
            if (bin.length() > 0 && !bin.equalsIgnoreCase("auto") && !bin.equalsIgnoreCase("default")) {
                named.add(item);
            }
        }
        // keep the first of each case-insensitive duplicate
        HashSet seen = new HashSet<>();
        ArrayList unique = new ArrayList<>();
        for (Object item : named) {
            String key = ((String) item).toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                unique.add(item);
            }
        }
        List result;
        // With two or more distinct bins, AUTO_DEFAULT comes first, then one entry per bin in
        // printer order. With fewer, a fixed three-entry list is used instead.
        if (unique.size() >= 2) {
            ArrayList items = new ArrayList<>(unique.size() + 1);
            result = items;
            items.add(new OutputBinItem(MediaSizeMode.AUTO_DEFAULT, ""));
            for (String bin : (ArrayList<String>) unique) {
                MediaSizeMode mode = PrinterUtils.outputBinFromKeyword(bin);
                items.add(new OutputBinItem(mode, bin));
            }
        } else {
            // The single remaining bin, or "" when none is left, is attached to the FACE_DOWN_TOP
            // entry.
            String first = (String) CollectionsKt.firstOrNull(unique);
            String faceDownKeyword = first == null ? "" : first;
            result = CollectionsKt.listOf(new OutputBinItem[]{
                new OutputBinItem(MediaSizeMode.AUTO_DEFAULT, ""),
                new OutputBinItem(MediaSizeMode.FACE_DOWN_TOP, faceDownKeyword),
                new OutputBinItem(MediaSizeMode.FACE_UP_REAR, "")
            });
        }
        return result;
    }

    /**
     * Builds a manual duplex plan from zero-based page indexes. For 5 pages, the first pass is [0,
     * 2, 4] (shown as "1, 3, 5"), the second pass is [3, 1], and hasOddPageCount is true. For 0
     * pages, both passes are empty.
     */
    public final void showDuplexDialog(PdfMeta doc) {
        int total = doc.pageCount;
        // Even page indices are printed first
        IntProgression evenRange = RangesKt.until(0, total);
        ArrayList evenPages = new ArrayList<>();
        Iterator evenIt = evenRange.iterator();
        while (true) {
            IntIterator rangeIt = (IntIterator) evenIt;
            if (!rangeIt.hasNext()) {
                break;
            }
            Object page = rangeIt.next();
            if (((Number) page).intValue() % 2 == 0) {
                evenPages.add(page);
            }
        }
        IntProgression oddRange = RangesKt.until(0, total);
        ArrayList tempList = new ArrayList<>();
        Iterator oddIt = oddRange.iterator();
        while (true) {
            IntIterator rangeIt = (IntIterator) oddIt;
            if (!rangeIt.hasNext()) {
                break;
            }
            Object page = rangeIt.next();
            if (((Number) page).intValue() % 2 == 1) {
                tempList.add(page);
            }
        }
        // Odd pages go back in reverse order
        List oddPages = CollectionsKt.reversed(tempList);
        boolean hasOddPageCount = total % 2 == 1;
        DuplexPlan plan = new DuplexPlan(evenPages, oddPages, hasOddPageCount);
        // Format pages as 1-indexed string
        ArrayList displayPages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(evenPages, 10));
        for (Number page : (ArrayList<Number>) evenPages) {
            displayPages.add(Integer.valueOf(page.intValue() + 1));
        }
        Object[] fmtArgs = new Object[3];
        String pagesStr = CollectionsKt.joinToString(displayPages, ", ", "", "", -1, "...", null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        String title = getString(2131624124);
        builder.setTitle(title);
        fmtArgs[0] = doc.pageCount;
        fmtArgs[1] = pagesStr;
        // First-pass sheet count in the message is first-pass pages times copies, e.g. 3 pages x 2
        // copies = 6.
        fmtArgs[2] = plan.evenPages.size() * copies;
        builder.setMessage(getString(2131624123, fmtArgs));
        builder.setPositiveButton(getString(2131624122), new CopiesInputClickListener(this, plan));
        builder.setNeutralButton(getString(2131624121), new PrintActionClickListener(this, doc, 3));
        builder.setNegativeButton(getString(2131623993), null);
        builder.show();
    }

    // Get available paper sources for the spinner
    public final List paperSourceChoices() {
        ThreadPoolExecutor probeExecutor = PrinterDiscovery.probeExecutor;
        boolean isInkjet = PrinterUtils.isInkjetModel(this.printerName);
        Regex keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object keywords = supportedIppKeywords;
        String printerName = this.printerName;
        ArrayList trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault((Iterable) keywords, 10));
        Iterator iterator = ((Iterable) keywords).iterator();
        while (iterator.hasNext()) {
            trimmed.add(StringsKt.trim((CharSequence) (String) iterator.next()).toString());
        }
        ArrayList nonEmpty = new ArrayList<>();
        for (Object item : trimmed) {
            if (((String) item).length() > 0) {
                nonEmpty.add(item);
            }
        }
        HashSet seen = new HashSet<>();
        ArrayList deduped = new ArrayList<>();
        for (Object item : nonEmpty) {
            String key = ((String) item).toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                deduped.add(item);
            }
        }
        List result;
        ArrayList items;
        if (!deduped.isEmpty()) {
            items = new ArrayList<>();
            result = items;
            HashSet usedModes = new HashSet<>();
            // The AUTO entry carries the first keyword that maps to AUTO, if any
            Iterator keywordIt = deduped.iterator();
            Object autoKeyword;
            do {
                if (!keywordIt.hasNext()) {
                    autoKeyword = null;
                    break;
                }
                autoKeyword = keywordIt.next();
            } while (PrinterUtils.paperSourceFromKeyword((String) autoKeyword) != ScaleMode.AUTO);
            String autoRaw = (String) autoKeyword;
            String autoValue = autoRaw == null ? "" : autoRaw;
            ScaleMode autoMode = ScaleMode.AUTO;
            items.add(new PaperSourceItem(autoMode, autoValue));
            usedModes.add(autoMode);

            // MP tray is kept apart only when a manual-feed keyword exists alongside an MP tray keyword
            boolean hasManualAndMpTray;
            checkTrays: {
                for (String keyword : (ArrayList<String>) deduped) {
                    String lower = keyword.toLowerCase(Locale.ROOT);
                    if (!lower.equals("manual") && !lower.equals("manual-feed")) {
                        continue;
                    }
                    for (String other : (ArrayList<String>) deduped) {
                        String otherLower = other.toLowerCase(Locale.ROOT);
                        if (!otherLower.equals("mp-tray") && !otherLower.equals("mptray") && !otherLower.equals("mp")
                                && !otherLower.equals("multipurpose") && !otherLower.equals("multi-purpose")
                                && !otherLower.equals("multi-purpose-tray") && !otherLower.equals("by-pass-tray")
                                && !otherLower.equals("bypass-tray") && !otherLower.equals("by-pass")
                                && !otherLower.equals("stack-bypass")) {
                            continue;
                        }
                        hasManualAndMpTray = true;
                        break checkTrays;
                    }
                    break;
                }
                hasManualAndMpTray = false;
            }

            for (String keyword : (ArrayList<String>) deduped) {
                ScaleMode mode = PrinterUtils.paperSourceFromKeyword(keyword);
                if (mode != ScaleMode.AUTO) {
                    if (mode != null) {
                        // Without a separate manual keyword, an MP-tray keyword is listed as
                        // BYPASS_MANUAL. usedModes keeps only the first keyword for each mode.
                        if (!hasManualAndMpTray && mode == ScaleMode.MP_TRAY) {
                            mode = ScaleMode.BYPASS_MANUAL;
                        }
                        if (usedModes.add(mode)) {
                            items.add(new PaperSourceItem(mode, keyword));
                        }
                        continue;
                    }
                    // Unrecognised keywords get their own CUSTOM_IPP_SOURCE entry each, with no
                    // deduplication.
                    items.add(new PaperSourceItem(ScaleMode.CUSTOM_IPP_SOURCE, keyword));
                }
            }

            // A list holding only AUTO falls through to the fixed defaults below.
            if (items.size() >= 2) {
                if (items.size() > 1) {
                    CollectionsKt.sortWith(result, new ActivityClickListener(13));
                }
                return result;
            }
        }

        // Fallback entries carry "" as their keyword. The MP_TRAY entry appears only when the
        // model name matches MP_TRAY_MODEL_PATTERN.
        if (isInkjet) {
            result = CollectionsKt.listOf(new PaperSourceItem[]{
                new PaperSourceItem(ScaleMode.AUTO, ""),
                new PaperSourceItem(ScaleMode.TRAY_1, ""),
                new PaperSourceItem(ScaleMode.REAR_FEED, "")
            });
        } else {
            items = new ArrayList<>();
            result = items;
            items.add(new PaperSourceItem(ScaleMode.AUTO, ""));
            items.add(new PaperSourceItem(ScaleMode.BYPASS_MANUAL, ""));
            if (PrinterOptionUtils.MP_TRAY_MODEL_PATTERN.containsMatchIn(printerName)) {
                items.add(new PaperSourceItem(ScaleMode.MP_TRAY, ""));
            }
            items.add(new PaperSourceItem(ScaleMode.TRAY_1, ""));
            items.add(new PaperSourceItem(ScaleMode.TRAY_2, ""));
        }
        return result;
    }

    /**
     * For example, a slider progress of 25 gives 100.
     */
    public final int progressPercent() {
        // The slider's zero position stands for 75
        return binding.percentSlider.getProgress() + 75;
    }

    /**
     * 8 and 0 are View.GONE and View.VISIBLE, so layout4 is hidden and layout5 is shown.
     */
    public final void swapLayouts() {
        binding.layout4.setVisibility(8);
        binding.layout5.setVisibility(0);
    }

    // Core print-start logic: system print service or network job
    public final void startPrint(
        List pages,
        int copies,
        PrintDpi dpi,
        int threshold,
        boolean autoOrientation,
        boolean verticalFlip,
        DuplexMode duplexMode,
        DialogTask advancedMode
    ) {
        // Don't start if already printing
        Job running = activeJob;
        // Returns silently while a previous print job is still active or when no document is
        // loaded.
        if (running != null && running.isActive()) {
            return;
        }
        PdfMeta doc = document;
        if (doc == null) {
            return;
        }

        // Copies are clamped to 1..99. totalPages is pages times copies, e.g. 3 pages x 2 copies =
        // 6.
        int clampedCopies = RangesKt.coerceIn(copies, 1, 99);
        int totalPages = pages.size() * clampedCopies;

        // Resolve IP address
        String ip = this.printerAddress;
        if (ip.length() == 0) {
            Editable text = binding.printerIpInput.getText();
            String raw;
            if (text != null && (raw = text.toString()) != null) {
                ip = StringsKt.trim((CharSequence) raw).toString();
            } else {
                ip = null;
            }
            if (ip == null) {
                ip = "";
            }
            if (ip.length() == 0) {
                ip = "192.168.1.999";
            }
        }

        // Restrict to the selected pages only for multi-page documents with filtering active
        ScanFilterMode filter = this.filterMode;
        PdfMeta current = document;
        LinkedHashSet pageSet = null;
        // A null pageSet means no per-page restriction. The selection is copied so later edits do
        // not change a job already started.
        if (current != null && current.pageCount > 1
                && (filter != ScanFilterMode.ORIGINAL || binding.switch4.isChecked())
                && pageSelection != PageRange2.ALL_PAGES) {
            pageSet = new LinkedHashSet<>(selectedPages);
        }

        // Cancel any existing jobs
        if (prefetchJob != null) {
            prefetchJob.cancel((CancellationException) null);
        }
        if (loadJob != null) {
            loadJob.cancel((CancellationException) null);
        }
        if (previewJob != null) {
            previewJob.cancel((CancellationException) null);
        }
        if (thumbnailJob != null) {
            thumbnailJob.cancel((CancellationException) null);
        }
        if (exportJob != null) {
            exportJob.cancel((CancellationException) null);
        }
        clearPreviews();

        int index = 0;
        // The network path is taken unless the transport is SYSTEM_PRINT or the trimmed address
        // passes the "system.print" check.
        if (this.transport != Transport.SYSTEM_PRINT
                && !StringsKt.equals(StringsKt.trim((CharSequence) ip).toString(), "system.print", true)) {
            // Network print path
            boolean enableHalftone;
            // With switch2 on, halftone is always enabled. Otherwise the host decides it.
            if (!binding.switch2.isChecked()) {
                ConcurrentHashMap cache = PrintController.cache;
                enableHalftone = PrinterUtils.isHalftoneHost(ip);
            } else {
                enableHalftone = true;
            }

            Job previous = this.previewJob2;
            if (previous != null) {
                previous.cancel((CancellationException) null);
            }

            binding.button56.setEnabled(false);
            binding.button4.setEnabled(false);
            binding.progressBar.setVisibility(0);
            binding.progressBar.setProgress(0);
            binding.button2.setVisibility(0);
            binding.button2.setEnabled(true);
            // The button label shows the total page count including copies.
            String confirmLabel = getString(2131623995, Integer.valueOf(totalPages));
            binding.button2.setText(confirmLabel);

            String printerName = this.printerName;
            // switch3 chooses between the banded GDI mode and the 600-dpi PackBits mode.
            PrintMode packingMode = binding.switch3.isChecked()
                ? PrintMode.BROTHER_NATIVE_BANDED_GDI
                : PrintMode.GDI_600_PACKBITS;
            boolean checked = binding.switch1.isChecked();
            boolean isIppTransport = this.transport == Transport.IPP_631;

            PrintJobConfig printJobConfig = new PrintJobConfig(
                doc.uri, ip, pages, clampedCopies, dpi, threshold, false,
                autoOrientation, checked, filter, pageSet,
                enableHalftone, isIppTransport, this.documentName,
                packingMode, duplexMode, this.paperSource,
                this.rawMediaSource, this.outputBin,
                this.rawOutputBin, printerName
            );

            // Storing the job in activeJob is what lets the guard at the top refuse a second start
            // while it runs.
            activeJob = BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SocketPrintTask(this, printJobConfig, enableHalftone, ip,
                    clampedCopies, verticalFlip, totalPages, advancedMode, null)
            );
            return;
        }

        // Android system print service path
        binding.button56.setEnabled(false);
        binding.button4.setEnabled(false);
        binding.progressBar.setVisibility(0);
        binding.progressBar.setProgress(5);

        List effectivePages;
        // The system print path has no copy count, so copies are made by repeating the page list
        // in collated order. For example, pages [0, 1] with 3 copies gives [0, 1, 0, 1, 0, 1]. The
        // network path passes the copy count through instead.
        if (clampedCopies > 1) {
            ArrayList expanded = new ArrayList<>(pages.size() * clampedCopies);
            for (; index < clampedCopies; index++) {
                expanded.addAll(pages);
            }
            effectivePages = expanded;
        } else {
            effectivePages = pages;
        }

        activeJob = BuildersKt.launch(
            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
            new PdfPrintTask(this, effectivePages, verticalFlip, doc, duplexMode, threshold, autoOrientation,
                filter, pageSet, advancedMode, null)
        );
    }

    /**
     * A page gets the chosen filter only when the base filter is not ORIGINAL and shouldPrintPage
     * accepts the page; otherwise it gets ORIGINAL.
     */
    public final ScanFilterMode effectiveFilter(int pageIndex, ScanFilterMode filterMode) {
        return filterMode == ScanFilterMode.ORIGINAL ? ScanFilterMode.ORIGINAL : (!shouldPrintPage(pageIndex) ? ScanFilterMode.ORIGINAL : filterMode);
    }

    /**
     * Pages rejected by shouldPrintPage always get halftone enabled. Accepted pages use the
     * caller's value.
     */
    public final boolean isHalftoneEnabled(int pageIndex, boolean halftone) {
        int[][] grid = PageRenderer3.DEFAULT_GRID;
        boolean filtered = shouldPrintPage(pageIndex);
        ScanFilterMode baseFilter = this.filterMode;

        EffectivePageFilterParams p;
        if (filtered) {
            p = new EffectivePageFilterParams(baseFilter, false, halftone, 146, false);
        } else {
            p = new EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false);
        }
        return p.enableHalftone;
    }

    /**
     * A page is printable only when shouldPrintPage accepts it and the caller's match flag is
     * true.
     */
    public final boolean isPrintable(int pageIndex, boolean pageMatch) {
        return shouldPrintPage(pageIndex) && pageMatch;
    }

    /**
     * Accepted pages keep the caller's threshold; rejected pages get 146. For example,
     * thresholdFor(2, 120) returns 120 if page 2 is accepted, otherwise 146.
     */
    public final int thresholdFor(int pageIndex, int threshold) {
        int[][] grid = PageRenderer3.DEFAULT_GRID;
        boolean filtered = shouldPrintPage(pageIndex);
        ScanFilterMode baseFilter = this.filterMode;

        EffectivePageFilterParams p;
        if (filtered) {
            p = new EffectivePageFilterParams(baseFilter, false, true, threshold, false);
        } else {
            p = new EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false);
        }
        return p.threshold;
    }
}
