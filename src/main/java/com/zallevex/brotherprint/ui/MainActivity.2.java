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

import a0.y_2;

import a1.j_2;
import a1.s_2;

import android.net.Uri;
import android.text.Editable;

import d.a_2;

import g.c_2;
import g.h;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import w1.d0_2;
import w1.i0_2;

/**
 * Activity that holds the chosen printer, print settings and running background jobs, builds the
 * paper-source and output-bin choice lists, and starts print jobs.
 */
public final class MainActivity extends h {
    public static final int LIGHT_BACKGROUND_COLOR;
    public PrinterDiscovery deviceConnector;
    public PrintSettings printSettings;
    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public i0_2 loadJob;
    public i0_2 previewJob;
    public i0_2 thumbnailJob;
    public i0_2 prefetchJob;
    public i0_2 exportJob;
    public i0_2 renderJob;
    public i0_2 activeJob;
    public i0_2 previewJob2;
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
    public Object supportedIppBins = supportedIppKeywords = s_2.a;

    // --- Settings ---
    public ScaleMode paperSource = ScaleMode.AUTO;
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();

    // --- Activity result launchers ---
    public final c.d_2 filePickerLauncher = i(new y_2(2), new UriResultCallback(this, 1));
    public final c.d_2 pickImagesLauncher = i(new y_2(3), new UriResultCallback(this, 2));
    public final c.d_2 openDocumentLauncher = i(new a_2(), new UriResultCallback(this, 3));

    // Convert supportedIppBins to a displayable list of bin names
    public final List outputBinChoices() {
        v1.e_2 keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object bins = supportedIppBins;
        int capacity = a1.l_2.b1((Iterable) bins, 10);
        ArrayList trimmed = new ArrayList<>(capacity);
        Iterator iterator = ((Iterable) bins).iterator();
        while (iterator.hasNext()) {
            trimmed.add(v1.h.L0((String) iterator.next()).toString());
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
            String first = (String) j_2.m1(unique);
            String faceDownKeyword = first == null ? "" : first;
            result = a1.k_2.W0(new OutputBinItem[]{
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
        s1.d_2 evenRange = g.a_2.Q(0, total);
        ArrayList evenPages = new ArrayList<>();
        Iterator evenIt = evenRange.iterator();
        while (true) {
            s1.e_2 rangeIt = (s1.e_2) evenIt;
            if (!rangeIt.c) {
                break;
            }
            Object page = rangeIt.next();
            if (((Number) page).intValue() % 2 == 0) {
                evenPages.add(page);
            }
        }
        s1.d_2 oddRange = g.a_2.Q(0, total);
        ArrayList tempList = new ArrayList<>();
        Iterator oddIt = oddRange.iterator();
        while (true) {
            s1.e_2 rangeIt = (s1.e_2) oddIt;
            if (!rangeIt.c) {
                break;
            }
            Object page = rangeIt.next();
            if (((Number) page).intValue() % 2 == 1) {
                tempList.add(page);
            }
        }
        // Odd pages go back in reverse order
        List oddPages = j_2.u1(tempList);
        boolean hasOddPageCount = total % 2 == 1;
        DuplexPlan plan = new DuplexPlan(evenPages, oddPages, hasOddPageCount);
        // Format pages as 1-indexed string
        ArrayList displayPages = new ArrayList<>(a1.l_2.b1(evenPages, 10));
        for (Number page : (ArrayList<Number>) evenPages) {
            displayPages.add(Integer.valueOf(page.intValue() + 1));
        }
        Object[] fmtArgs = new Object[3];
        String pagesStr = j_2.o1(displayPages, ", ", null, null, null, 62);
        B0.b_2 builder = new B0.b_2(this);
        String title = getString(2131624124);
        c_2 params = (c_2) builder.b;
        params.d = title;
        fmtArgs[0] = doc.pageCount;
        fmtArgs[1] = pagesStr;
        // First-pass sheet count in the message is first-pass pages times copies, e.g. 3 pages x 2
        // copies = 6.
        fmtArgs[2] = plan.evenPages.size() * copies;
        params.f = getString(2131624123, fmtArgs);
        builder.e(getString(2131624122), new CopiesInputClickListener(this, plan));
        builder.d(getString(2131624121), new PrintActionClickListener(this, doc, 3));
        builder.c(getString(2131623993), null);
        builder.b();
    }

    // Get available paper sources for the spinner
    public final List paperSourceChoices() {
        ThreadPoolExecutor probeExecutor = PrinterDiscovery.probeExecutor;
        boolean isInkjet = PrinterUtils.isInkjetModel(this.printerName);
        v1.e_2 keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object keywords = supportedIppKeywords;
        String printerName = this.printerName;
        ArrayList trimmed = new ArrayList<>(a1.l_2.b1((Iterable) keywords, 10));
        Iterator iterator = ((Iterable) keywords).iterator();
        while (iterator.hasNext()) {
            trimmed.add(v1.h.L0((String) iterator.next()).toString());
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
                    a1.o_2.d1(result, new ActivityClickListener(13));
                }
                return result;
            }
        }

        // Fallback entries carry "" as their keyword. The MP_TRAY entry appears only when the
        // model name matches MP_TRAY_MODEL_PATTERN.
        if (isInkjet) {
            result = a1.k_2.W0(new PaperSourceItem[]{
                new PaperSourceItem(ScaleMode.AUTO, ""),
                new PaperSourceItem(ScaleMode.TRAY_1, ""),
                new PaperSourceItem(ScaleMode.REAR_FEED, "")
            });
        } else {
            items = new ArrayList<>();
            result = items;
            items.add(new PaperSourceItem(ScaleMode.AUTO, ""));
            items.add(new PaperSourceItem(ScaleMode.BYPASS_MANUAL, ""));
            if (PrinterOptionUtils.MP_TRAY_MODEL_PATTERN.a(printerName)) {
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
        d0_2 running = activeJob;
        // Returns silently while a previous print job is still active or when no document is
        // loaded.
        if (running != null && running.a()) {
            return;
        }
        PdfMeta doc = document;
        if (doc == null) {
            return;
        }

        // Copies are clamped to 1..99. totalPages is pages times copies, e.g. 3 pages x 2 copies =
        // 6.
        int clampedCopies = g.a_2.o(copies, 1, 99);
        int totalPages = pages.size() * clampedCopies;

        // Resolve IP address
        String ip = this.printerAddress;
        if (ip.length() == 0) {
            Editable text = binding.printerIpInput.getText();
            String raw;
            if (text != null && (raw = text.toString()) != null) {
                ip = v1.h.L0(raw).toString();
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
            w1.y_2.f(prefetchJob);
        }
        if (loadJob != null) {
            w1.y_2.f(loadJob);
        }
        if (previewJob != null) {
            w1.y_2.f(previewJob);
        }
        if (thumbnailJob != null) {
            w1.y_2.f(thumbnailJob);
        }
        if (exportJob != null) {
            w1.y_2.f(exportJob);
        }
        clearPreviews();

        int index = 0;
        // The network path is taken unless the transport is SYSTEM_PRINT or the trimmed address
        // passes the "system.print" check.
        if (this.transport != Transport.SYSTEM_PRINT
                && !v1.p_2.Y(v1.h.L0(ip).toString(), "system.print")) {
            // Network print path
            boolean enableHalftone;
            // With switch2 on, halftone is always enabled. Otherwise the host decides it.
            if (!binding.switch2.isChecked()) {
                ConcurrentHashMap cache = PrintController.cache;
                enableHalftone = PrinterUtils.isHalftoneHost(ip);
            } else {
                enableHalftone = true;
            }

            i0_2 previous = this.previewJob2;
            if (previous != null) {
                w1.y_2.f(previous);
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
            activeJob = w1.y_2.q(
                androidx.lifecycle.G_2.c(this), null,
                new SocketPrintTask(this, printJobConfig, enableHalftone, ip,
                    clampedCopies, verticalFlip, totalPages, advancedMode, null),
                3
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
            b1.c_2 expanded = new b1.c_2(pages.size() * clampedCopies);
            for (; index < clampedCopies; index++) {
                expanded.addAll(pages);
            }
            effectivePages = V.d_2.m(expanded);
        } else {
            effectivePages = pages;
        }

        activeJob = w1.y_2.q(
            androidx.lifecycle.G_2.c(this), null,
            new PdfPrintTask(this, effectivePages, verticalFlip, doc, duplexMode, threshold, autoOrientation,
                filter, pageSet, advancedMode, null),
            3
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
