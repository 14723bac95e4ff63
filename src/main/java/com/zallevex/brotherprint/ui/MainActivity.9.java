package com.zallevex.brotherprint.ui;

import common.HashUtil;
import common.PrintSettings;

import app.printer.MediaSizeMode;
import app.printer.PaperSourceItem;
import app.printer.PrintController;
import app.printer.PrinterOptionUtils;
import app.printer.ScaleMode;
import app.printer.Transport;
import convert.PageSelection;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import app.convert.PdfRenderer2;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.preview.DeviceDiscoveryJob;
import app.preview.PageRange2;
import app.preview.PrinterLookupTask;
import app.preview.RenderPageTask;
import app.render.PageUtils;
import ui.binding.ScreenViews;

import kotlin.collections.CollectionsKt;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.text.Regex;

import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.zallevex.brotherprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Main screen: holds the loaded document, the page preview and its caches, and the printer and
 * tray choices for printing.
 */
public final class MainActivity extends AppCompatActivity {
    public PrintSettings printSettings;
    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public Bitmap previewBitmap;
    public Job previewJob;
    public Job renderJob;
    public Job prefetchJob;
    public Job loadJob;
    public String pendingMessage;
    public String rawOutputBin;
    public ScreenViews binding;
    public PdfRenderer2 pdfRenderer;
    public PrintController printController;
    public int copies = 1;
    /**
     * Rendered previews keyed by the string from pageCacheKey, in insertion order.
     */
    public final LinkedHashMap bitmapCache = new LinkedHashMap<>();
    public String pageRange = "";
    public String statusText = "";
    public Transport transport = Transport.RAW_9100;
    public Object sourceOptions;
    /**
     * Source and bin options both start as the same empty list until a printer reports its own.
     */
    public Object binOptions = sourceOptions = CollectionsKt.emptyList();
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    public PageSelection pageFilter = PageSelection.ALL;
    public PrintDpi resolution = PrintDpi.DPI_600;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    public boolean autoFit = true;

    /**
     * animDuration is used for the page change unless a swipe already moved the view. Calls with
     * no document only refresh the indicator.
     */
    public final void showPage(int animDuration) {
        ScreenViews views = binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ZoomablePreviewView previewView = views.previewView;
        // The swipe flag is read and cleared before anything else, so a swipe is consumed only
        // once even when this method returns early. A pending swipe makes the page change without
        // animation.
        boolean hadPendingSwipe = previewView.hasPendingSwipe;
        previewView.hasPendingSwipe = false;
        updatePageIndicator();
        PdfMeta doc = document;
        if (doc == null) {
            return;
        }

        // An empty document gives a max index of -1, which is raised to 0 so the clamp range stays
        // valid and the page index is 0.
        int maxPageIndex = doc.pageCount - 1;
        if (maxPageIndex < 0) maxPageIndex = 0;
        int pageIndex = RangesKt.coerceIn(currentPage, 0, maxPageIndex);

        int rotationDegrees = currentRotation();

        views = binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean shouldRemoveShadow = views.removeShadowSwitch.isChecked();

        views = binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean shouldEnhanceImage = views.enhanceSwitch.isChecked();

        boolean shouldShowToastForSmartOptimize = autoFit;

        ScanFilterMode userSelectedScanFilter = filterMode;
        ScanFilterMode filterModeForThisPage = filterFor(pageIndex, userSelectedScanFilter);

        boolean removeShadowForThisPage = removesShadowFor(pageIndex, shouldRemoveShadow);
        boolean enhanceImageForThisPage = enhancesFor(pageIndex, shouldEnhanceImage);
        int targetMaxSidePx = indexFor(pageIndex, rotationDegrees);

        updateAdjacentPages(pageIndex, rotationDegrees, userSelectedScanFilter, doc,
                this, shouldRemoveShadow, shouldEnhanceImage, shouldShowToastForSmartOptimize);

        // All three page jobs are cancelled before the cache lookup, so a slower render of a page
        // that is no longer shown cannot replace the bitmap set below.
        Job prefetch = prefetchJob;
        if (prefetch != null) {
            prefetch.cancel((CancellationException) null);
        }

        Job preview = previewJob;
        if (preview != null) {
            preview.cancel((CancellationException) null);
        }

        Job renderPageJob = renderJob;
        if (renderPageJob != null) {
            renderPageJob.cancel((CancellationException) null);
        }

        // The key covers rotation, page, user filter, both switches and autoFit. Any setting that
        // changes the rendered image must be part of this key, or a stale bitmap is shown from the
        // cache.
        String cacheKey = pageCacheKey(rotationDegrees, pageIndex, userSelectedScanFilter, doc,
                this, shouldRemoveShadow, shouldEnhanceImage, shouldShowToastForSmartOptimize);

        Bitmap cached = (Bitmap) bitmapCache.get(cacheKey);
        // A recycled bitmap is treated as a cache miss and is rendered again.
        if (cached != null && !cached.isRecycled()) {
            previewBitmap = cached;
            views = binding;
            if (views == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }

            views.previewView.setPageAnimated(
                    cached,
                    hadPendingSwipe ? 0 : animDuration,
                    null
            );

            // The status line is only touched in smart-optimize mode, and only while no load job
            // is running, so the load's own progress text is not overwritten.
            if (userSelectedScanFilter == ScanFilterMode.SMART_OPTIMIZE) {
                Job activeLoad = loadJob;
                if (activeLoad == null || !activeLoad.isActive()) {
                    views = binding;
                    if (views == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }

                    // The page filter can differ from the user's choice. If this page is not
                    // smart-optimized, the label names the page 1-based, so index 0 shows as page
                    // 1.
                    String statusLine =
                            filterModeForThisPage == ScanFilterMode.SMART_OPTIMIZE
                                    ? getString(R.string.preview_status_smart_optimize_cached)
                                    : getString(R.string.preview_status_showing_original, pageIndex + 1);

                    views.statusLabel.setText(statusLine);
                }
            }

            // Neighbouring pages are still prefetched on a cache hit, because the prefetch job was
            // cancelled above.
            prefetchNearbyPages(doc, pageIndex, rotationDegrees, shouldRemoveShadow, shouldEnhanceImage,
                    shouldShowToastForSmartOptimize, userSelectedScanFilter);

            return;
        }

        // The renderer is only asked about smart-optimize pages. Other filters never show the
        // processing text.
        boolean hasRenderedPage = false;
        if (filterModeForThisPage == ScanFilterMode.SMART_OPTIMIZE) {
            PdfRenderer2 renderer = this.pdfRenderer;
            if (renderer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pdfRenderer");
                throw null;
            }
            hasRenderedPage = renderer.hasPage(doc.uri, pageIndex);
        }

        boolean shouldShowSmartOptimizeProgress =
                filterModeForThisPage == ScanFilterMode.SMART_OPTIMIZE && !hasRenderedPage;

        if (userSelectedScanFilter == ScanFilterMode.SMART_OPTIMIZE) {
            Job currentLoadJob = loadJob;
            if (currentLoadJob == null || !currentLoadJob.isActive()) {
                views = binding;
                if (views == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String progressText =
                        filterModeForThisPage != ScanFilterMode.SMART_OPTIMIZE
                                ? getString(R.string.preview_status_showing_original, pageIndex + 1)
                                : (shouldShowSmartOptimizeProgress
                                ? getString(R.string.preview_status_smart_optimize_processing)
                                : getString(2131624511));

                views.statusLabel.setText(progressText);
            }
        }

        PrintDpi dpi = resolution;
        // Launched on the activity's lifecycle scope, so the render stops with the activity. The
        // handle is kept so the next call can cancel it.
        previewJob = BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new RenderPageTask(
                        shouldShowSmartOptimizeProgress,
                        animDuration,
                        this,
                        doc,
                        pageIndex,
                        targetMaxSidePx,
                        removeShadowForThisPage,
                        enhanceImageForThisPage,
                        filterModeForThisPage,
                        shouldShowToastForSmartOptimize,
                        dpi,
                        hadPendingSwipe,
                        userSelectedScanFilter,
                        rotationDegrees,
                        shouldRemoveShadow,
                        shouldEnhanceImage,
                        null
                )
        );
    }

    /**
     * Returns to all pages and empties the explicit page set before the selection views are
     * refreshed.
     */
    public final void resetSelection() {
        pageSelection = PageRange2.ALL_PAGES;
        selectedPages.clear();
        refreshPageSelection();
    }

    /**
     * Order: file name, provider display name, last path segment, then a generic label. The result
     * is never empty.
     */
    public final String resolveDisplayName(Uri uri, String fallbackType) {
        if (Intrinsics.areEqual(uri.getScheme(), "file")) {
            String path = uri.getPath();
            // For file URIs the trimmed file name wins. A blank name falls through to the provider
            // query.
            String fromFile = path != null ? StringsKt.trim(new File(path).getName()).toString() : null;
            if (fromFile == null) {
                fromFile = "";
            }
            if (fromFile.length() > 0) {
                return fromFile;
            }
        }

        try {
            Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                String name = "";
                try {
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        String value = cursor.getString(columnIndex);
                        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
                        name = trimmed != null ? trimmed : "";
                    }
                } catch (Throwable error) {
                    // The cursor is closed on both the failure path and the normal path, and the
                    // original error is rethrown.
                    CloseableKt.closeFinally(cursor, error);
                    throw error;
                }
                CloseableKt.closeFinally(cursor, null);
                if (name.length() > 0) {
                    return name;
                }
            }
        } catch (Exception queryError) {
            // Some providers reject the projection; retry with all columns
            try {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    String name = "";
                    try {
                        int columnIndex = cursor.getColumnIndex("_display_name");
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            String value = cursor.getString(columnIndex);
                            String trimmed = value != null ? StringsKt.trim(value).toString() : null;
                            name = trimmed != null ? trimmed : "";
                        }
                    } catch (Throwable error) {
                        CloseableKt.closeFinally(cursor, error);
                        throw error;
                    }
                    CloseableKt.closeFinally(cursor, null);
                    if (name.length() > 0) {
                        return name;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String lastSegment = null;
        String lastSegmentCandidate = uri.getLastPathSegment();
        if (lastSegmentCandidate != null) {
            // Keeps only the text after the last '/' and then after the last ':', so
            // "primary:Download/report.pdf" becomes "report.pdf".
            lastSegment = StringsKt.trim(StringsKt.substringAfterLast(StringsKt.substringAfterLast(lastSegmentCandidate, '/', lastSegmentCandidate), ':', StringsKt.substringAfterLast(lastSegmentCandidate, '/', lastSegmentCandidate))).toString();
        }

        String cleanedLastSegment = (lastSegment != null) ? lastSegment : "";
        if (cleanedLastSegment.length() > 0) {
            return cleanedLastSegment;
        }
        // A null fallbackType also ends in "Document".
        return (fallbackType != null && StringsKt.startsWith(fallbackType, "image/", true))
                ? getString(R.string.preview_source_type_image)
                : "Document";
    }

    public final PaperSourceItem findPreferredTray() {
        // The sources are walked up to four times, so this iterable must be re-iterable.
        Iterable sources = paperSources();

        // Preference order: manual bypass, multi-purpose tray, rear feed, then any non-auto source
        for (Object item : sources) {
            if (((PaperSourceItem) item).option == ScaleMode.BYPASS_MANUAL) {
                return (PaperSourceItem) item;
            }
        }

        for (Object item : sources) {
            if (((PaperSourceItem) item).option == ScaleMode.MP_TRAY) {
                return (PaperSourceItem) item;
            }
        }

        for (Object item : sources) {
            if (((PaperSourceItem) item).option == ScaleMode.REAR_FEED) {
                return (PaperSourceItem) item;
            }
        }

        for (Object item : sources) {
            if (((PaperSourceItem) item).option != ScaleMode.AUTO) {
                return (PaperSourceItem) item;
            }
        }

        // When there is no source, or every source is AUTO, a bypass item with an empty name is
        // returned, so callers never get null.
        return new PaperSourceItem(ScaleMode.BYPASS_MANUAL, "");
    }

    public final ParseResult buildPrintRequest() {
        PdfMeta meta = this.document;
        // With no document loaded, a failed result carrying a message is returned instead of
        // throwing.
        if (meta == null) {
            String message = getString(R.string.print_error_load_file_first);
            return new ParseResult(false, CollectionsKt.emptyList(), message);
        }
        PageSelection selection = this.pageFilter;
        int page = this.currentPage;
        ScreenViews views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Editable text = views.pageRangeInput.getText();
        String rangeText = text != null ? text.toString() : null;
        // A null range text becomes "", so the request builder always gets a string.
        if (rangeText == null) {
            rangeText = "";
        }

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean optionChecked = views.optionCheckBox.isChecked();
        return PageUtils.buildRequest(selection, meta.pageCount, page, rangeText, optionChecked);
    }

    public final void restoreSavedPrinter() {
        Transport savedTransport = Transport.RAW_9100;
        SharedPreferences prefs = getSharedPreferences("zallevex_printer_settings", 0);
        String fallback = "";
        String savedIp = prefs.getString("last_printer_ip", "");
        String printerIp = StringsKt.trim(savedIp == null ? "" : savedIp).toString();
        String savedName = prefs.getString("last_printer_name", "");
        String printerName = StringsKt.trim(savedName == null ? "" : savedName).toString();
        String transportName = prefs.getString("last_printer_transport", "");
        if (transportName == null) {
            transportName = "";
        }
        // The IPP path defaults to null, not "", so an unset path stays distinct from an empty
        // one.
        String ippPath = prefs.getString("last_printer_ipp_path", null);
        boolean supportsDuplex = prefs.getBoolean("last_printer_supports_duplex", false);

        String mediaSourcesValue = prefs.getString("last_printer_media_sources", "");
        // Comma lists are trimmed and empty parts dropped, so " Tray1, ,Manual " yields ["Tray1",
        // "Manual"]. An empty preference yields an empty list.
        Iterable mediaSourceParts = StringsKt.split(mediaSourcesValue == null ? "" : mediaSourcesValue, new char[]{','}, false, 0);
        ArrayList trimmedSources = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mediaSourceParts, 10));
        for (String part : (Iterable<String>) mediaSourceParts) {
            trimmedSources.add(StringsKt.trim(part).toString());
        }
        ArrayList mediaSources = new ArrayList<>();
        for (Object item : trimmedSources) {
            if (((String) item).length() > 0) {
                mediaSources.add(item);
            }
        }

        String outputBinsValue = prefs.getString("last_printer_output_bins", "");
        Iterable outputBinParts = StringsKt.split(outputBinsValue != null ? outputBinsValue : fallback, new char[]{','}, false, 0);
        ArrayList trimmedBins = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(outputBinParts, 10));
        for (String part : (Iterable<String>) outputBinParts) {
            trimmedBins.add(StringsKt.trim(part).toString());
        }
        ArrayList outputBins = new ArrayList<>();
        for (Object item : trimmedBins) {
            if (((String) item).length() > 0) {
                outputBins.add(item);
            }
        }

        ScreenViews views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The legacy switch is restored before the IP check, so it is applied even when no printer
        // is saved.
        boolean legacyMode = prefs.getBoolean("legacy_gdi_compat_mode", false);
        views.legacyGdiSwitch.setChecked(legacyMode);

        // A blank or unknown transport name falls back to RAW_9100 instead of failing the restore.
        try {
            if (!StringsKt.isBlank(transportName)) {
                savedTransport = Transport.valueOf(transportName);
            }
        } catch (Exception e) {
            savedTransport = Transport.RAW_9100;
        }

        // Without a saved IP, only the reconnect message is shown. No lookup starts and the
        // printer views keep their state.
        if (printerIp.length() == 0) {
            String message = getString(R.string.msg_saved_printer_reconnect_later);
            showProgress(message);
            return;
        }

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.printerIpInput.setText(printerIp);
        if (printerName.length() == 0) {
            printerName = HashUtil.format("Printer (", printerIp, ")");
        }

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.savedPrinterLayout.setVisibility(View.VISIBLE);

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.emptyPrinterLayout.setVisibility(View.GONE);

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String fetchingText = getString(R.string.msg_fetching_printer_details, printerName);
        views.printerStatusLabel.setText(fetchingText);
        // The lookup runs on the activity's lifecycle scope. The cleaned source and bin lists and
        // the duplex flag go with it.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new PrinterLookupTask(printerIp, savedTransport, this, printerName, mediaSources, ippPath, supportsDuplex, outputBins, null));
    }

    public final void runGuarded(Function0 block) {
        try {
            block.invoke();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.common_file_manager_not_found), 1).show();
        } catch (SecurityException e) {
            Toast.makeText(this, getString(R.string.common_file_permission_denied), 1).show();
        } catch (Throwable e) {
            String message = e.getLocalizedMessage();
            Toast.makeText(
                    this,
                    getString(R.string.common_file_operation_failed, message == null ? e.getClass().getSimpleName() : message),
                    0
            ).show();
        }
    }

    public final void startPrinterDiscovery(Function1 progress) {
        ScreenViews views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The button is disabled before the job launches, so a second tap cannot start a parallel
        // discovery.
        views.discoverButton.setEnabled(false);
        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.discoverButton.setText(getString(R.string.main_discovering_printers));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeviceDiscoveryJob(this, progress, null));
    }

    public final void applyBinChoice(MediaSizeMode binOption, String realValue) {
        this.outputBin = binOption;
        Regex binPattern = PrinterOptionUtils.BIN_PATTERN;
        // The raw bin is rebuilt from the current bin options every time a bin is chosen, before
        // the source and tray views are refreshed.
        this.rawOutputBin = PrinterOptionUtils.buildRawBin(binOption, (Collection) this.binOptions, realValue);
        updateSourceAndTray();
        ScreenViews views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String rawBin = this.rawOutputBin;
        boolean useChinese = HashUtil.isLanguage("zh");
        String binLabel;
        // Only a custom IPP bin with a non-blank raw value is described from the raw string. Every
        // other choice uses the enum's localized name.
        if (binOption == MediaSizeMode.CUSTOM_IPP_BIN && rawBin != null && !StringsKt.isBlank(rawBin)) {
            binLabel = PrinterOptionUtils.describeOutputBin(rawBin, useChinese);
        } else {
            binLabel = useChinese ? binOption.chineseName : binOption.englishName;
        }

        String binText = getString(R.string.bin_current, binLabel);
        views.statusLabel.setText(binText);
    }
}
