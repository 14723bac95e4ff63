package com.zallevex.brotherprint.ui;

import buffers.ActivityHelper;

import imaging.CachedPage;
import app.imaging.DocumentEnhancer;
import imaging.StoredPage;

import app.printer.PrintController;
import app.printer.PrinterUiAction;

import app.convert.NativePageSourceInfo;
import app.convert.OutputFormat;
import app.convert.ImageCache;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import app.convert.ImpositionMode;
import app.convert.VirtualPageSlice;
import app.convert.DocxParser;
import convert.PdfPageRenderer;
import convert.RenderTools;
import app.convert.ScanFilterMode;
import app.convert.PageLayout;
import app.convert.SourcePageA3Analysis;

import app.preview.CleanupMode;
import preview.PrintPagesClickListener;
import app.preview.PrintActionClickListener;
import app.preview.UriResultCallback;
import app.preview.ClearStatusJob;
import app.preview.PrinterDiscoveryTask;

import ui.binding.ScreenViews;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class MainActivity extends AppCompatActivity {
    public static final int accentColor = Color.parseColor("#2563EB");
    public PdfMeta document;
    public int currentPage;
    public long bannerTimestamp;
    public Job bannerJob;
    public String bannerMessage;
    public ActivityHelper previewController;
    public Dialog alertDialog;
    public Job activeJob;
    public String pendingMessage;
    /**
     * True only while applyPreset sets the controls from code.
     */
    public boolean suppressControlEvents;
    public ScreenViews binding;
    public DocxParser renderSettings;
    public long documentVersion;
    public PdfPageRenderer pdfRenderer;
    public PrintController pageLoader;
    /**
     * Multiplies both the page count and the sheet count in the print dialog.
     */
    public int copies = 1;
    public final LinkedHashMap bitmapCache = new LinkedHashMap<>();
    public String printerAddress = "";
    public String printerName = "";
    public Object binOptions = emptyState = CollectionsKt.emptyList();
    public CleanupMode colorMode = CleanupMode.PC_NATURAL;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));

    /**
     * Switches the page split mode. The renderer gets the new source before the document is
     * replaced, and the view then returns to page 0.
     */
    public final void renderPages(ImpositionMode mode, boolean showFeedback) {
        PdfMeta doc = this.document;
        if (doc == null) {
            return;
        }
        PageLayout existingAnalysis = doc.a3Analysis;
        PageLayout a3Analysis;
        if (existingAnalysis == null) {
            int l = doc.sourcePageCount;
            // At least one placeholder entry is built, even when the source page count is 0 or
            // negative.
            if (l < 1) {
                l = 1;
            }
            ArrayList list = new ArrayList<>(l);
            for (int i = 0; i < l; i++) {
                list.add(new SourcePageA3Analysis(i, false, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, 0, false, 32764));
            }
            a3Analysis = new PageLayout(list, l, 0);
        } else {
            a3Analysis = existingAnalysis;
        }
        // Picking the current mode again only repeats the feedback. Nothing is re-rendered and no
        // cache is cleared.
        if (doc.a3SplitMode == mode) {
            if (showFeedback) {
                int ordinal = mode.ordinal();
                int count = doc.pageCount;
                String modeText;
                if (ordinal == 0) {
                    modeText = getString(2131624568, Integer.valueOf(count));
                } else if (ordinal == 1) {
                    modeText = getString(2131624567, Integer.valueOf(count));
                } else if (ordinal == 2) {
                    modeText = getString(2131624565, Integer.valueOf(count));
                } else if (ordinal == 3) {
                    modeText = getString(2131624566, Integer.valueOf(count));
                } else {
                    // Only the four known mode ordinals have a message; any other ordinal throws.
                    throw new NoWhenBranchMatchedException();
                }
                Toast.makeText(this, modeText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (existingAnalysis == null) {
            // The placeholder analysis is kept on the document so it is not rebuilt on the next
            // switch.
            doc = PdfMeta.copy$default(doc, 0, a3Analysis, null, null, null, null, null, 0, 4063);
        }
        this.pdfRenderer.setSource(doc.uri, a3Analysis, mode);
        PdfMeta updated2 = doc.withSplitMode(mode);
        this.document = updated2;
        this.currentPage = 0;
        this.resetSelection();
        // Page indices change with the split mode, so every cached page image from the previous
        // layout is dropped before the first page is shown.
        this.bitmapCache.clear();
        DocumentEnhancer.reset();
        DocumentEnhancer.deleteCacheFiles();
        RenderTools.clearCaches();
        ImageCache.clear();
        OutputFormat format = updated2.format;
        String string;
        if (format == OutputFormat.IMAGE) {
            string = getString(2131623974);
        } else {
            string = format.label;
        }
        int count2 = updated2.pageCount;
        this.binding.label5.setText(getString(2131623975, new Object[]{string, count2}));
        this.updateStatusBanner(updated2);
        this.showPage(0);
        ActivityHelper helper = this.previewController;
        if (helper != null) {
            helper.updatePageCount(count2);
        }
        if (showFeedback) {
            int ordinal2 = mode.ordinal();
            String text2;
            if (ordinal2 == 0) {
                text2 = getString(2131624568, Integer.valueOf(count2));
            } else if (ordinal2 == 1) {
                text2 = getString(2131624567, Integer.valueOf(count2));
            } else if (ordinal2 == 2) {
                text2 = getString(2131624565, Integer.valueOf(count2));
            } else if (ordinal2 == 3) {
                text2 = getString(2131624566, Integer.valueOf(count2));
            } else {
                throw new NoWhenBranchMatchedException();
            }
            Job job = this.activeJob;
            // label9 is left untouched while activeJob exists and its isActive() returns true. The toast
            // is shown either way.
            if (job == null || !job.isActive()) {
                this.binding.label9.setText(text2);
            }
            Toast.makeText(this, text2, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showPrintDialog(PdfMeta document) {
        ParseResult parse = this.buildPrintRequest();
        List pages;
        // An invalid parse, or a selection of fewer than two pages, is replaced by a list built
        // from the document's full page count.
        if (!parse.valid || (pages = parse.pageIndices).size() < 2) {
            pages = CollectionsKt.toList(RangesKt.until(0, document.pageCount));
        }
        // Sheets for two-sided printing are rounded up per copy. For example, 5 pages and 2 copies
        // gives (5+1)/2 = 3, times 2 = 6 sheets.
        int sheets = (pages.size() + 1) / 2 * copies;
        String str = this.printerAddress;
        // With no stored address, the typed address is used. Missing text ends up as an empty
        // string, never null.
        if (str.length() == 0) {
            str = null;
            Editable text = this.binding.secondInputField.getText();
            if (text != null) {
                String raw = text.toString();
                if (raw != null) {
                    str = StringsKt.trim(raw).toString();
                }
            }
            if (str == null) {
                str = "";
            }
        }
        String pr = this.printerName;
        // The display name prefers printerName, then the address, then the fixed fallback name.
        String str2 = pr.length() == 0 ? str.length() == 0 ? "Brother Duplex Printer" : str : pr;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        String title = getString(2131624111);
        builder.setTitle(title);
        builder.setMessage(getString(2131624110, str2, Integer.valueOf(pages.size() * copies), Integer.valueOf(sheets)));
        builder.setPositiveButton(getString(2131624107), new PrintPagesClickListener(this, pages, 2));
        builder.setNegativeButton(getString(2131624109), new PrintPagesClickListener(this, pages, 3));
        builder.setNeutralButton(getString(2131624108), new PrintActionClickListener(this, document, 2));
        builder.show();
    }

    public final void applyPreset(CleanupMode colorMode, boolean isFromUser) {
        this.colorMode = colorMode;
        ScanFilterMode f = colorMode.filter;
        // A preset without a filter keeps the current filterMode and leaves the filter controls as
        // they are.
        if (f != null) {
            this.filterMode = f;
        }
        // keeps the control listeners from reacting while the controls are set from code
        this.suppressControlEvents = true;
        try {
            if (f != null) {
                // The slider position is offset from the filter code; for example, code 100 gives
                // progress 25.
                this.binding.seekBar.setProgress(f.code - 75);
                this.binding.switch2.setChecked(f.enhances);
                this.binding.switch4.setChecked(f == ScanFilterMode.CLEAN_WATERMARK || f == ScanFilterMode.BW_CLEAN_BG);
            }
        } finally {
            // Clearing the flag in finally keeps the controls responsive even if a setter throws.
            this.suppressControlEvents = false;
        }
        this.updateEnhanceButtons();
        this.updatePageSummary();
        // SMART_OPTIMIZE starts rendering only when providers are available. Without an app
        // context the map is empty and nothing starts. The stored providers are replaced only by a
        // non-empty set.
        if (colorMode == CleanupMode.SMART_OPTIMIZE) {
            PdfMeta docSnap = this.document;
            if (docSnap != null) {
                Context context = DocumentEnhancer.appContext;
                Map providers;
                if (context == null) {
                    providers = MapsKt.emptyMap();
                } else {
                    providers = RenderTools.loadProviders(context);
                    if (!providers.isEmpty()) {
                        DocumentEnhancer.providers = providers;
                    }
                }
                if (!providers.isEmpty()) {
                    this.startRendering(docSnap);
                }
            }
        }
        // Only a change made by the user jumps the preview back to the first page.
        if (isFromUser) {
            this.showPage(0);
        }
    }

    /**
     * Returns the target page's resulting rotation, or 0 when no document is loaded. A null
     * degreesCw clears rotations instead of adding to them.
     */
    public final int rotatePages(Integer degreesCw, boolean applyToAll, boolean showToast, Integer pageIndex, boolean refreshPreview) {
        PdfMeta doc = this.document;
        if (doc == null) {
            return 0;
        }
        // The target page is clamped into 0..pageCount-1, and to 0 when the document has no pages.
        int target0 = pageIndex != null ? pageIndex.intValue() : this.currentPage;
        int maxIdx = doc.pageCount - 1;
        int targetPage = RangesKt.coerceIn(target0, 0, maxIdx < 0 ? 0 : maxIdx);
        // Resetting one page that already shows 0 and has no zero lock does nothing on its own. If
        // any override or lock exists, it widens to resetting every page. The nested call passes
        // applyToAll, so it recurses at most once.
        if (degreesCw == null && !applyToAll && doc.rotationOf(targetPage) == 0
                && !doc.lockedZeroRotationPages.contains(targetPage)) {
            if (doc.manualPageRotations.isEmpty() && doc.lockedZeroRotationPages.isEmpty()) {
                return 0;
            }
            return rotatePages(null, true, showToast, targetPage, refreshPreview);
        }
        ScanFilterMode filter = this.filterMode;
        boolean showGhosts = this.binding.switch4.isChecked();
        int activeCount = doc.pageCount;
        if (activeCount < 1) {
            activeCount = 1;
        }
        ArrayList vpages = doc.pagesForMode(doc.a3SplitMode);
        LinkedHashMap overrides = new LinkedHashMap<>(doc.manualPageRotations);
        AbstractCollection zeroLocks = new LinkedHashSet<>(doc.lockedZeroRotationPages);
        if (degreesCw == null) {
            if (applyToAll) {
                overrides.clear();
                zeroLocks.clear();
            } else {
                overrides.remove(Integer.valueOf(targetPage));
                zeroLocks.remove(targetPage);
            }
        } else {
            // Normalises any signed angle into 0..359. For example, -90 becomes 270 and 450
            // becomes 90.
            int delta = (degreesCw.intValue() % 360 + 360) % 360;
            IntProgression idxRange;
            if (applyToAll) {
                idxRange = RangesKt.until(0, activeCount);
            } else {
                int clamped = RangesKt.coerceIn(targetPage, 0, activeCount - 1);
                idxRange = new IntRange(clamped, clamped);
            }
            int i = idxRange.getFirst();
            int last = idxRange.getLast();
            if (i <= last) {
                while (true) {
                    ScanFilterMode effective = effectiveFilter(i, filter);
                    boolean cleanForVirtual = usesCleanBackground(i, showGhosts);
                    ScanFilterMode cleanMode;
                    if (effective == ScanFilterMode.SMART_OPTIMIZE) {
                        cleanMode = ScanFilterMode.SMART_OPTIMIZE;
                    } else {
                        cleanMode = ScanFilterMode.CLEAN_WATERMARK;
                        // An ORIGINAL page counts as CLEAN_WATERMARK only when its background is
                        // cleaned. Any other filter gets no natural orientation, so natural stays
                        // 0.
                        if (effective != cleanMode && (effective != ScanFilterMode.ORIGINAL || !cleanForVirtual)) {
                            cleanMode = null;
                        }
                    }
                    boolean needsNaturalPreserve = cleanMode == ScanFilterMode.SMART_OPTIMIZE || cleanMode == ScanFilterMode.CLEAN_WATERMARK;
                    VirtualPageSlice vpage = (VirtualPageSlice) CollectionsKt.getOrNull(vpages, i);
                    int natural;
                    // orientation detected by an earlier cleanup pass, from memory first, then from disk
                    lookup: {
                        // The natural orientation is looked up only for cleanup modes, only for
                        // slices that are neither orientation-locked nor given their own rotation,
                        // and only when the source carries no EXIF orientation. A slice with an
                        // invalid crop skips the EXIF check and is still looked up.
                        if (needsNaturalPreserve && vpage != null && !vpage.lockOrientation && vpage.rotateCwDeg == 0) {
                            NativePageSourceInfo slicePeek;
                            if (vpage.crop.isValid()) {
                                slicePeek = RenderTools.peekNativePageSourceInfoSafe(doc.uri, vpage.sourcePageIndex);
                            } else {
                                slicePeek = null;
                            }
                            if (slicePeek == null || (slicePeek.pdfOrientCwFromExif % 360 + 360) % 360 == 0) {
                                String baseCacheKey = RenderTools.buildSliceCacheKey(doc.uri, vpage);
                                if (baseCacheKey != null && baseCacheKey.length() != 0) {
                                    List candidates;
                                    // The entry matching the page's own cleanup mode is tried
                                    // first, and the other mode is the fallback.
                                    if (cleanMode == ScanFilterMode.CLEAN_WATERMARK) {
                                        candidates = CollectionsKt.listOf(new ScanFilterMode[]{ScanFilterMode.CLEAN_WATERMARK, ScanFilterMode.SMART_OPTIMIZE});
                                    } else {
                                        candidates = CollectionsKt.listOf(new ScanFilterMode[]{ScanFilterMode.SMART_OPTIMIZE, ScanFilterMode.CLEAN_WATERMARK});
                                    }
                                    // The memory caches are read under cacheLock. The disk files
                                    // below are read after the lock is released.
                                    synchronized (DocumentEnhancer.cacheLock) {
                                        for (Object item : candidates) {
                                            ScanFilterMode candidate = (ScanFilterMode) item;
                                            String cacheKey = baseCacheKey + "|" + candidate.name();
                                            CachedPage mem2 = (CachedPage) DocumentEnhancer.lruCache.get(cacheKey);
                                            // SMART_OPTIMIZE entries are trusted as they are.
                                            // CLEAN_WATERMARK entries count only when their
                                            // orientation was actually determined.
                                            if (mem2 != null && (candidate == ScanFilterMode.SMART_OPTIMIZE || mem2.info.orientationKnown)) {
                                                natural = DocumentEnhancer.isValidRotation(mem2.info.rotation);
                                                break lookup;
                                            }
                                            StoredPage mem1 = (StoredPage) DocumentEnhancer.largeCache.get(cacheKey);
                                            if (mem1 != null && (candidate == ScanFilterMode.SMART_OPTIMIZE || mem1.info.orientationKnown)) {
                                                natural = DocumentEnhancer.isValidRotation(mem1.info.rotation);
                                                break lookup;
                                            }
                                        }
                                    }
                                    for (Object item : candidates) {
                                        ScanFilterMode candidate = (ScanFilterMode) item;
                                        String cacheKey = baseCacheKey + "|" + candidate.name();
                                        File cacheFile = DocumentEnhancer.getPageCacheFile(cacheKey);
                                        // Files shorter than 64 bytes are skipped without being
                                        // opened.
                                        if (cacheFile == null || !cacheFile.isFile() || cacheFile.length() < 64L) {
                                            continue;
                                        }
                                        try {
                                            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile), 512));
                                            boolean found = false;
                                            int diskRotation = 0;
                                            try {
                                                // header: magic number, then the entry's own cache key
                                                if (in.readInt() == 1212238134 && Intrinsics.areEqual(in.readUTF(), cacheKey)) {
                                                    // These fields are read only to advance the stream
                                                    // to the rotation. Their order must match the layout
                                                    // the entries were written with.
                                                    in.readUTF();
                                                    in.readInt();
                                                    in.readInt();
                                                    in.readFloat();
                                                    in.readUTF();
                                                    int storedRotation = in.readInt();
                                                    in.readBoolean();
                                                    in.readUTF();
                                                    boolean orientationKnown = in.readBoolean();
                                                    if (candidate == ScanFilterMode.SMART_OPTIMIZE || orientationKnown) {
                                                        diskRotation = DocumentEnhancer.isValidRotation(storedRotation);
                                                        found = true;
                                                    }
                                                }
                                            } catch (Throwable s) {
                                                CloseableKt.closeFinally(in, s);
                                                throw s;
                                            }
                                            CloseableKt.closeFinally(in, null);
                                            if (found) {
                                                natural = diskRotation;
                                                break lookup;
                                            }
                                        } catch (Throwable err35) {
                                            // an unreadable entry falls through to the next candidate
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when no cache candidate produced an orientation.
                        natural = 0;
                    }
                    int currentRotation;
                    // Precedence: an explicit override wins, then a zero lock forces 0, and only
                    // then is the cached natural orientation used.
                    if (overrides.containsKey(i)) {
                        Integer stored = (Integer) overrides.get(i);
                        currentRotation = ((stored != null ? stored.intValue() : 0) % 360 + 360) % 360;
                    } else {
                        currentRotation = zeroLocks.contains(Integer.valueOf(i)) ? 0 : natural;
                    }
                    // Example: natural 90 plus delta 270 gives 0, so the override is dropped and a
                    // zero lock is added; without the lock, the page would fall back to its
                    // natural 90. When natural is already 0, no lock is needed.
                    int nextRotation = (currentRotation + delta) % 360;
                    if (nextRotation == 0) {
                        overrides.remove(Integer.valueOf(i));
                        if (natural != 0) {
                            zeroLocks.add(i);
                        } else {
                            zeroLocks.remove(i);
                        }
                    } else {
                        overrides.put(i, nextRotation);
                        zeroLocks.remove(i);
                    }
                    if (i == last) {
                        break;
                    }
                    i++;
                }
            }
        }
        Map updatedOverrides;
        if (overrides.isEmpty()) {
            updatedOverrides = MapsKt.emptyMap();
        } else {
            int size = overrides.size();
            if (size != 0) {
                if (size != 1) {
                    updatedOverrides = new LinkedHashMap<>(overrides);
                } else {
                    Map.Entry entry = (Map.Entry) overrides.entrySet().iterator().next();
                    updatedOverrides = Collections.singletonMap(entry.getKey(), entry.getValue());
                }
            } else {
                updatedOverrides = MapsKt.emptyMap();
            }
        }
        Set updatedZeroSet = zeroLocks.isEmpty() ? SetsKt.emptySet() : CollectionsKt.toSet(zeroLocks);

        List updatedPages = RenderTools.applyPageRotations(doc.uri, vpages, updatedOverrides, doc.sourcePageSizes, updatedZeroSet);
        int newPageCount = updatedPages.size();
        // The page count is stored as at least 1, even if the rotated page list comes back empty.
        PdfMeta updatedDoc = PdfMeta.copy$default(doc, newPageCount < 1 ? 1 : newPageCount, null, null, updatedPages, null, updatedOverrides, updatedZeroSet, 0, 2427);
        this.document = updatedDoc;
        this.pdfRenderer.updateDocument(updatedDoc);

        this.updateActionButtons();

        // The result is read from the rebuilt document, so it reflects what applyPageRotations
        // produced.
        int resultRotation = updatedDoc.rotationOf(targetPage);
        if (refreshPreview) {
            this.showPage(0);
            ActivityHelper helper = this.previewController;
            if (helper != null) {
                helper.updatePageCount(updatedDoc.pageCount);
            }
        }
        // The status text and toast are skipped once the activity is no longer alive. Page numbers
        // in the messages are 1-based.
        if (showToast && this.isActivityAlive()) {
            String rotMsg;
            if (applyToAll && degreesCw == null) {
                rotMsg = getString(2131624582, Integer.valueOf(updatedDoc.pageCount));
            } else if (applyToAll) {
                rotMsg = getString(2131624581, Integer.valueOf(updatedDoc.pageCount));
            } else if (resultRotation == 0) {
                rotMsg = getString(2131624583, Integer.valueOf(targetPage + 1));
            } else if (updatedDoc.pageCount > 1) {
                rotMsg = getString(2131624585, Integer.valueOf(targetPage + 1), Integer.valueOf(resultRotation));
            } else {
                rotMsg = getString(2131624584, Integer.valueOf(targetPage + 1), Integer.valueOf(resultRotation));
            }

            Job job = this.activeJob;
            if (job == null || !job.isActive()) {
                this.binding.label9.setText(rotMsg);
            }
            Toast.makeText(this, rotMsg, Toast.LENGTH_SHORT).show();
        }
        return resultRotation;
    }

    public final void showBanner(String message, boolean isConnected, long displayMs) {
        Job previous = this.bannerJob;
        if (previous != null) {
            previous.cancel((CancellationException) null);
        }

        this.bannerMessage = message;
        ActivityHelper helper = this.previewController;
        // The helper receives every message, including null or blank ones, while the banner itself
        // is shown only for non-blank text.
        if (helper != null && helper.isAttached()) {
            ((PrinterUiAction) helper.statusCallback).invoke(message, Boolean.valueOf(isConnected));
        }

        if (message != null && !StringsKt.isBlank(message)) {
            float density = this.getResources().getDisplayMetrics().density;

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(isConnected ? "#E6059669" : "#EBD97706"));
            // The corner radius is 8 dp; for example, density 2.75 gives 22 px.
            drawable.setCornerRadius(density * 8f);
            this.binding.label4.setBackground(drawable);
            this.binding.label4.setText(message);
            this.binding.label4.setVisibility(View.VISIBLE);

            // A displayMs of 0 or less keeps the banner visible until the next call.
            if (displayMs > 0L) {
                this.bannerJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ClearStatusJob(displayMs, this, null));
            }
            return;
        }
        this.binding.label4.setVisibility(View.GONE);
    }

    public final void showProgress(String filePath) {
        binding.layout4.setVisibility(View.VISIBLE);
        binding.layout5.setVisibility(View.GONE);
        binding.label1.setText("🔄 ".concat(filePath));
        binding.label9.setText(filePath);
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new PrinterDiscoveryTask(this, null)
        );
    }
}
