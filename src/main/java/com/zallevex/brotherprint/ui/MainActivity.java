package com.zallevex.brotherprint.ui;

import CoordMap.HashUtil;
import CoordMap.PrintSettings;

import androidx.core.content.IntentCompat;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.collections.CollectionsKt;
import kotlin.Result;
import kotlin.ResultKt;

import app.activation.ActionClickListener;
import app.activation.DialogTask;
import app.activation.LicenseManager;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import convert.DocumentConverter;
import app.convert.FontHelper;
import app.convert.ImageCache;
import app.convert.ImpositionMode;
import app.convert.Packed1BitPage;
import app.convert.PageLayout;
import convert.PageRangeMode;
import app.convert.PdfMeta;
import app.convert.PdfRenderer2;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.convert.VirtualPageSlice;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import helper.ActivityHelper;

import app.imaging.DocumentEnhancer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.preview.ClearAndResetListener;
import app.preview.LoadDocumentTask;
import app.preview.OpenUriJob;
import preview.PageOrder;
import app.preview.PageRange2;
import app.preview.PdfPageRenderTask;
import app.preview.SelectDismissListener;
import app.preview.UriResultCallback;

import printer.DuplexMode;
import printer.MediaSource;
import printer.OutputBin;
import app.printer.PrintController;
import app.printer.PrinterDiscovery;
import app.printer.Transport;

import ui.binding.ScreenViews;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class MainActivity extends AppCompatActivity {

    public static volatile boolean crashReportingStarted;
    public static final int accentColor = Color.parseColor("#2563EB");
    public static final int WHITE_COLOR;
    public static final int LIGHT_BACKGROUND_COLOR;
    public static final int MUTED_TEXT_COLOR;

    public PrintController printController;
    public PrintSettings printSettings;
    public LicenseManager licenseManager;
    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public Bitmap previewBitmap;
    public Job rasterJob;
    public Job renderJob;
    public Job cacheJob;
    public Job prefetchJob;
    public Job exportJob;
    public Job importJob;
    public Job pageRenderJob;
    public Job previewJob;
    public long documentVersion;
    public Job statusJob;
    public String printerName;
    public boolean isPrintDialogShown;
    public ActivityHelper previewController;
    public AlertDialog progressDialog;
    public Dialog alertDialog;
    public Dialog errorDialog;
    public AlertDialog confirmDialog;
    public Job loadJob;
    public Job printJob;
    public boolean duplexSupported;
    public String printerHost;
    public boolean printInProgress;
    public String printerPassword;
    public String printerModel;
    public boolean restoringState;
    public ScreenViews binding;
    public int sessionId;
    public DocumentConverter renderSettings;
    public long lastPollTime;
    public PdfRenderer2 pdfRenderer;
    public long lastPrintTime;
    public PrinterDiscovery deviceConnector;
    public Function1 pendingCallback;
    public int copies = 1;
    public final LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    public String printerAddress = "";
    public String printerQueue = "";
    public Transport transport = Transport.RAW_9100;
    public Object binOptions;
    public Object mediaOptions = binOptions = CollectionsKt.emptyList();
    public MediaSource paperSource = MediaSource.AUTO;
    public OutputBin outputBin = OutputBin.AUTO_DEFAULT;
    public PageRangeMode pageFilter = PageRangeMode.ALL;
    public PrintDpi resolution = PrintDpi.DPI_600;
    public PageOrder pageOrder = PageOrder.PC_NATURAL;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    public boolean autoFit = true;
    public final ActivityResultLauncher pickDocumentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new UriResultCallback(this, 0));
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));
    public final ActivityResultLauncher pickImagesLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 2));
    public final ActivityResultLauncher openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new UriResultCallback(this, 3));
    public final ActivityResultLauncher pickPhotosLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 4));

    static {
        // -1 as an ARGB int is opaque white.
        WHITE_COLOR = -1;
        LIGHT_BACKGROUND_COLOR = Color.parseColor("#F1F5F9");
        MUTED_TEXT_COLOR = Color.parseColor("#475569");
    }

    public static final MaterialButton createFilterButton(MainActivity mainActivity, float density, EditText editText,
            Ref.BooleanRef changedFlag, ArrayList items, LinkedHashSet selected, String label, int marginEnd, Function0 onReset) {
        MaterialButton materialButton = new MaterialButton(mainActivity, null);
        materialButton.setText(label);
        materialButton.setTextSize(11.0f);
        materialButton.setAllCaps(false);
        materialButton.setInsetTop(0);
        materialButton.setInsetBottom(0);
        materialButton.setMinWidth(0);
        materialButton.setMaxLines(1);
        materialButton.setEllipsize(TextUtils.TruncateAt.END);
        int padding = (int) (4 * density);
        materialButton.setPadding(padding, 0, padding, 0);
        materialButton.setCornerRadius((int) (7 * density));
        materialButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EFF6FF")));
        materialButton.setTextColor(Color.parseColor("#1D4ED8"));
        // Zero width with weight 1 makes the filter buttons share the row equally. The height is
        // 32dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) (32 * density), 1.0f);
        // marginEnd is given in dp and scaled by density. Zero or a negative value adds no margin.
        if (marginEnd > 0) {
            layoutParams.setMarginEnd((int) (marginEnd * density));
        }
        materialButton.setLayoutParams(layoutParams);
        materialButton.setOnClickListener(new ClearAndResetListener(editText, onReset, changedFlag, items, selected));
        return materialButton;
    }

    public static void startOneSidedPrint(MainActivity mainActivity, List pages, int copies, PrintDpi printDpi,
            int sharpness, boolean watermark, boolean secondary, DialogTask dialogTask) {
        // This path always prints one-sided, whatever duplex setting is stored.
        mainActivity.startPrint(pages, copies, printDpi, sharpness, watermark, secondary, DuplexMode.ONE_SIDED, dialogTask);
    }

    public static void applySelectionStyle(MaterialButton materialButton, boolean selected) {
        materialButton.setBackgroundTintList(ColorStateList.valueOf(selected ? accentColor : LIGHT_BACKGROUND_COLOR));
        materialButton.setTextColor(selected ? WHITE_COLOR : MUTED_TEXT_COLOR);
    }

    // Summarises a native crash dump: its leading text when mostly printable, otherwise the
    // library and symbol names found in it.
    public static void logNativeStrings(byte[] value) {
        // Only the first 4096 bytes are scored. Tab, LF, CR and bytes 32 to 126 count as
        // printable.
        int count = Math.min(value.length, 4096);
        int score = 0;
        for (int index = 0; index < count; index++) {
            int ch = value[index] & 255;
            if (ch == 9 || ch == 10 || ch == 13 || (32 <= ch && ch < 127)) {
                score++;
            }
        }
        // The text path needs at least 85% printable bytes in the sampled prefix, using integer
        // division. For example, 3481 printable bytes of 4096 gives 348100 / 4096 = 84, which
        // takes the string-extraction path. An empty array also takes this path and yields no
        // strings.
        if (count <= 0 || (score * 100) / count < 85) {
            LinkedHashSet<String> strings = new LinkedHashSet<>();
            StringBuilder current = new StringBuilder();
            int limit = Math.min(value.length, 65536);
            for (int index = 0; index < limit; index++) {
                int ch = value[index] & 255;
                if (32 <= ch && ch < 127) {
                    current.append((char) ch);
                } else {
                    // A run counts only when a non-printable byte ends it and it is at least six
                    // characters long. A run still open at the scan limit is never examined.
                    if (current.length() >= 6) {
                        String s = current.toString();
                        String trimmed = StringsKt.trim((CharSequence) s).toString();
                        if (StringsKt.contains(trimmed, ".so", false) || StringsKt.contains(trimmed, "hawkeye", true) ||
                            StringsKt.contains(trimmed, "vulkan", true) || StringsKt.contains(trimmed, "adreno", true) ||
                            StringsKt.contains(trimmed, "qgl", true) || StringsKt.contains(trimmed, "SIG", false) ||
                            StringsKt.contains(trimmed, "JNI", false) || StringsKt.contains(trimmed, "abort", true) ||
                            StringsKt.contains(trimmed, "Check", false) || StringsKt.startsWith(trimmed, "_Z", false) ||
                            StringsKt.contains(trimmed, "lib", false)) {
                            strings.add(StringsKt.take(trimmed, 120));
                            // Collection stops at 24 distinct strings. The scan itself covers at
                            // most the first 65536 bytes.
                            if (strings.size() >= 24) break;
                        }
                    }
                    current.setLength(0);
                }
            }
            StringsKt.take(CollectionsKt.joinToString(strings, "\n", "", "", -1, "...", null), 1400);
            return;
        }
        // The text path reads at most the first 1800 bytes.
        StringsKt.trim((CharSequence) new String(value, 0, Math.min(value.length, 1800), Charsets.UTF_8)).toString();
    }

    public static Uri getStreamUri(Intent intent) {
        Object result;
        try {
            // From SDK 34 the typed lookup is used. Before that, a STREAM extra that is not a Uri
            // gives null.
            if (Build.VERSION.SDK_INT >= 34) {
                result = IntentCompat.getParcelableExtra(intent, "android.intent.extra.STREAM", Uri.class);
            } else {
                Object parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                result = parcelableExtra instanceof Uri ? (Uri) parcelableExtra : null;
            }
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (!(result instanceof Result.Failure)) {
            return (Uri) result;
        }
        return null;
    }

    public static void onUrisPicked(MainActivity mainActivity, List list) {
        if (list.isEmpty()) {
            return;
        }
        for (Uri uri : (List<Uri>) list) {
            try {
                // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION. A failure on one URI is ignored
                // so the remaining URIs still get their grant.
                mainActivity.getContentResolver().takePersistableUriPermission(uri, 1);
            } catch (Exception ignored) {
            }
        }
        if (list.size() == 1) {
            loadDocument(mainActivity, (Uri) list.get(0), "image/*", false, 4);
        } else {
            mainActivity.onImagesSelected(list);
        }
    }

    // Bit 2 of defaults drops the MIME hint, bit 4 resets keepPageFilter.
    public static void loadDocument(MainActivity mainActivity, Uri uri, String mimeHint, boolean keepPageFilter,
            int defaults) {
        String string;
        String hint;
        if ((defaults & 2) != 0) {
            hint = null;
        } else {
            hint = mimeHint;
        }
        // Bit 4 forces keepPageFilter to false, so a non-ALL page filter is reset to ALL further
        // down.
        keepPageFilter = (defaults & 4) != 0 ? false : keepPageFilter;
        String fileName = mainActivity.resolveDisplayName(uri, hint);
        Locale locale = Locale.US;
        String lowerCase = fileName.toLowerCase(locale);
        // Font files do not replace the current document. They go to OpenUriJob together with the
        // previous documentUri, and none of the reset below runs for them.
        if (!StringsKt.endsWith(lowerCase, ".ttf", false) && !StringsKt.endsWith(lowerCase, ".otf", false)
                && !StringsKt.endsWith(lowerCase, ".ttc", false)) {

            AlertDialog dialog = mainActivity.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            mainActivity.progressDialog = null;

            if (mainActivity.importJob != null) {
                mainActivity.importJob.cancel((CancellationException) null);
            }
            if (mainActivity.pageRenderJob != null) {
                mainActivity.pageRenderJob.cancel((CancellationException) null);
            }
            if (mainActivity.previewJob != null) {
                mainActivity.previewJob.cancel((CancellationException) null);
            }
            if (mainActivity.exportJob != null) {
                mainActivity.exportJob.cancel((CancellationException) null);
            }
            if (mainActivity.prefetchJob != null) {
                mainActivity.prefetchJob.cancel((CancellationException) null);
            }
            if (mainActivity.rasterJob != null) {
                mainActivity.rasterJob.cancel((CancellationException) null);
            }
            if (mainActivity.renderJob != null) {
                mainActivity.renderJob.cancel((CancellationException) null);
            }
            if (mainActivity.cacheJob != null) {
                mainActivity.cacheJob.cancel((CancellationException) null);
            }

            mainActivity.bitmapCache.clear();

            ImageCache.clear();
            DocumentEnhancer.reset();
            FontHelper.clearSizedCache();

            mainActivity.updateStatusBanner(null);

            mainActivity.showBanner(null, false, 0L);
            if (!keepPageFilter && mainActivity.pageFilter != PageRangeMode.ALL) {
                mainActivity.setPageParity(PageRangeMode.ALL);
            }

            // The version is incremented before it is captured, so each load passes
            // LoadDocumentTask a value that no earlier load received.
            mainActivity.documentVersion += 1L;
            long documentVersion = mainActivity.documentVersion;
            mainActivity.documentUri = uri;

            String mimeType;
            try {
                mimeType = mainActivity.getContentResolver().getType(uri);
            } catch (Exception ignored) {
                mimeType = null;
            }
            if (mimeType == null || StringsKt.isBlank(mimeType) || mimeType.equalsIgnoreCase("application/octet-stream") || mimeType.equalsIgnoreCase("*/*")) {
                if (hint != null) {
                    if (StringsKt.isBlank(hint)) {
                        hint = null;
                    }
                    if (hint != null) {
                        mimeType = hint;
                    }
                }
            }
            ScreenViews binding = mainActivity.binding;
            string = mainActivity.getString(2131624534, new Object[]{fileName});

            binding.statusText.setText(string);

            mainActivity.importJob = BuildersKt.launch(
                    LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new LoadDocumentTask(
                            mainActivity,
                            uri,
                            fileName,
                            mimeType,
                            documentVersion,
                            keepPageFilter,
                            null
                    )
            );
            return;
        }

        Uri previousUri = mainActivity.documentUri;

        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(mainActivity),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new OpenUriJob(
                        mainActivity,
                        previousUri,
                        uri,
                        fileName,
                        null
                )
        );
    }

    // Bit 128 of defaults takes the current resolution, bit 256 the current document.
    public static String buildRenderKey(MainActivity mainActivity, Uri uri, int pageIndex, int sharpness,
            boolean watermark, boolean secondary, boolean colorPass, ScanFilterMode scanFilterMode, PrintDpi printDpi,
            PdfMeta pdfMeta, int defaults) {
        ImpositionMode impositionMode;
        if ((defaults & 128) != 0) {
            printDpi = mainActivity.resolution;
        }
        if ((defaults & 256) != 0) {
            pdfMeta = mainActivity.document;
        }
        // A missing document or split mode keys as NONE_SHRINK_1_A4, so such pages share keys with
        // unsplit pages.
        if (pdfMeta == null || (impositionMode = pdfMeta.a3SplitMode) == null) {
            impositionMode = ImpositionMode.NONE_SHRINK_1_A4;
        }

        List<VirtualPageSlice> list = pdfMeta == null ? null : pdfMeta.virtualPages;
        String sliceId;
        if (list == null) {
            sliceId = null;
        } else {
            VirtualPageSlice virtualPageSlice = (VirtualPageSlice) CollectionsKt.getOrNull(list, pageIndex);
            String id;
            if (virtualPageSlice == null) {
                id = null;
            } else {
                id = virtualPageSlice.sliceId;
            }
            sliceId = id;
        }
        // A page without a matching slice, or a document without virtual pages, is keyed as
        // "full".
        if (sliceId == null) {
            sliceId = "full";
        }

        // A colour pass keys on "COLOR" unless the filter is BW_CLEAN_BG, and then printDpi is not
        // read. Otherwise the DPI name is the last component, so printDpi must be non-null on that
        // path.
        String mode = colorPass && scanFilterMode != ScanFilterMode.BW_CLEAN_BG ?
                "COLOR" :
                printDpi.name();

        return HashUtil.appendAndBuild(new StringBuilder().append(uri).append("|").append(impositionMode).append("|")
                .append(sliceId).append("|").append(pageIndex).append("|").append(sharpness).append("|")
                .append(watermark).append("|").append(secondary).append("|").append(colorPass).append("|")
                .append(scanFilterMode), "|", mode);
    }

    public static final Packed1BitPage findRenderedPage(MainActivity mainActivity, ScanFilterMode scanFilterMode,
            PrintDpi printDpi, int sharpness, boolean watermark, boolean secondary, Uri uri, int pageIndex,
            boolean colorPass) {
        ScanFilterMode filterForPage = mainActivity.filterForPage(pageIndex, scanFilterMode);
        // There is no packed 1-bit page for a colour pass unless the filter is BW_CLEAN_BG, so
        // those lookups return null.
        if (colorPass && filterForPage != ScanFilterMode.BW_CLEAN_BG) {
            return null;
        }
        PdfRenderer2 pdfRenderer2 = mainActivity.pdfRenderer;
        int sharpnessFor = mainActivity.sharpnessFor(pageIndex, sharpness);
        boolean isWatermarkEnabled = mainActivity.isWatermarkEnabled(pageIndex, watermark);
        boolean isSecondaryEnabled = mainActivity.isSecondaryEnabled(pageIndex, secondary);
        // ORIGINAL with the watermark on is looked up as CLEAN_WATERMARK.
        if (filterForPage == ScanFilterMode.ORIGINAL) {
            if (isWatermarkEnabled) {
                filterForPage = ScanFilterMode.CLEAN_WATERMARK;
            }
            else {
                filterForPage = ScanFilterMode.ORIGINAL;
            }
        }

        PrintDpi printDpi2 = PrintDpi.DPI_600;
        PrintDpi printDpi3 = printDpi2;
        // Any DPI other than DPI_600 is looked up as DPI_1200_HQ.
        if (printDpi != printDpi2) {
            printDpi3 = PrintDpi.DPI_1200_HQ;
        }

        VirtualPageSlice slice = pdfRenderer2.sliceFor(uri, pageIndex);

        String cacheKey = PdfRenderer2.cacheKey(
            FontHelper.buildSliceCacheKey(uri, slice),
            printDpi3,
            sharpnessFor,
            false,
            isWatermarkEnabled,
            isSecondaryEnabled,
            filterForPage
        );

        // pageCache is read under PdfRenderer2.cacheLock. The result is null when nothing is
        // cached for this key.
        synchronized (PdfRenderer2.cacheLock) {
            return (Packed1BitPage) PdfRenderer2.pageCache.get(cacheKey);
        }
    }

    public static final String pageCacheKey(int sharpness, int pageIndex, ScanFilterMode scanFilterMode,
            PdfMeta pdfMeta, MainActivity mainActivity, boolean watermark, boolean secondary, boolean colorPass) {

        // Per-page overrides are resolved before building the key, so neighbour lookups match keys
        // built from the same resolved values.
        int sharpnessFor = mainActivity.sharpnessFor(pageIndex, sharpness);
        boolean isWatermarkEnabled = mainActivity.isWatermarkEnabled(pageIndex, watermark);
        boolean isSecondaryEnabled = mainActivity.isSecondaryEnabled(pageIndex, secondary);
        ScanFilterMode filterForPage = mainActivity.filterForPage(pageIndex, scanFilterMode);

        return buildRenderKey(
            mainActivity,
            pdfMeta.uri,
            pageIndex,
            sharpnessFor,
            isWatermarkEnabled,
            isSecondaryEnabled,
            colorPass,
            filterForPage,
            null,
            pdfMeta,
            640
        );
    }

    public static final void updateAdjacentPages(int position, int sharpness, ScanFilterMode scanFilterMode,
            PdfMeta document, MainActivity mainActivity, boolean watermark, boolean secondary, boolean colorPass) {
        Bitmap bitmap = null;

        ScreenViews binding = mainActivity.binding;

        binding.previewView.setCanSwipePrev(position > 0);

        ScreenViews binding2 = mainActivity.binding;

        // For a one-page document both swipe directions are off.
        binding2.previewView.setCanSwipeNext(position < document.pageCount - 1);

        ScreenViews binding3 = mainActivity.binding;

        Bitmap prevPageBitmap = null;
        if (position > 0) {
            prevPageBitmap = (Bitmap) mainActivity.bitmapCache.get(
                pageCacheKey(
                    sharpness, position - 1, scanFilterMode, document, mainActivity, watermark, secondary, colorPass
                )
            );
        }
        // A missing neighbour passes null, which replaces any bitmap left over from the previous
        // position.
        binding3.previewView.setPrevPageBitmap(prevPageBitmap);

        ScreenViews binding4 = mainActivity.binding;

        if (position < document.pageCount - 1) {
            bitmap = (Bitmap) mainActivity.bitmapCache.get(
                pageCacheKey(
                    sharpness, position + 1, scanFilterMode, document, mainActivity, watermark, secondary, colorPass
                )
            );
        }
        binding4.previewView.setNextPageBitmap(bitmap);
    }

    public static void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // Any Throwable from isShowing or dismiss is swallowed, so callers can dismiss during
        // teardown without guarding.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    public static final void requestPageRender(long documentVersion, PdfMeta document, MainActivity mainActivity) {
        Job coroutineJob = mainActivity.pageRenderJob;
        if (coroutineJob != null) {
            coroutineJob.cancel((CancellationException) null);
        }

        PageLayout pageLayout = document.a3Analysis;
        // With an a3Analysis present, no render task is launched here. Only an A3 page in
        // NONE_SHRINK_1_A4 mode leads to the confirmation.
        if (pageLayout != null) {

            if (pageLayout.isA3()) {
                if (document.a3SplitMode == ImpositionMode.NONE_SHRINK_1_A4) {
                    ActivityHelper activityHelper = mainActivity.previewController;
                    // The confirmation is skipped while the preview controller or alertDialog is
                    // showing, or while loadJob's a() returns true.
                    if (activityHelper != null && activityHelper.isShowing()) {
                        return;
                    }

                    Dialog dialog = mainActivity.alertDialog;
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    Job loadState = mainActivity.loadJob;
                    if (loadState != null && loadState.isActive()) {
                        return;
                    }
                    mainActivity.showPrintConfirmation(document, false);
                }
            }

        } else {
            mainActivity.pageRenderJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new PdfPageRenderTask(mainActivity, documentVersion, document, null));
        }
    }

    // Keeps at most four bitmaps, evicting the oldest key not in the protected set.
    public static final void cacheBitmap(MainActivity mainActivity, String key, Bitmap bitmap, Set protectedKeys) {
        String evicted;

        // Recycled or zero-sized bitmaps are never stored, so lookups in bitmapCache only see
        // drawable bitmaps.
        if (bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }

        LinkedHashMap<String, Bitmap> linkedHashMap = mainActivity.bitmapCache;
        linkedHashMap.put(key, bitmap);

        // The loop drops the oldest key not in protectedKeys. A re-put of an existing key keeps
        // its old position in the LinkedHashMap, and the bitmap just added can itself be the one
        // dropped when every older key is protected.
        while (linkedHashMap.size() > 4) {
            Iterable<String> keys = linkedHashMap.keySet();

            Iterator<String> it = keys.iterator();
            do {
                if (!it.hasNext()) {
                    evicted = null;
                    break;
                }
                evicted = it.next();
            } while (protectedKeys.contains(evicted));

            // Every key is protected here, so the fallback takes firstOrNull of the whole key set. The
            // map still shrinks each pass and the loop ends at four entries.
            if (evicted == null) {
                Set keySet = linkedHashMap.keySet();

                evicted = (String) CollectionsKt.firstOrNull(keySet);
                if (evicted == null) {
                    return;
                }
            }

            linkedHashMap.remove(evicted);
        }
    }

    public static final MaterialButton createActionButton(MainActivity activity, float density, String text,
            String bgColor, String textColor, String strokeColor, Function0 onClick) {
        MaterialButton button = new MaterialButton(activity, null);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13.5f);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        int minHeight = (int) (density * 44.0f);
        button.setMinHeight(minHeight);
        button.setMinimumHeight(minHeight);
        button.setCornerRadius((int) (density * 10.0f));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bgColor)));
        button.setTextColor(Color.parseColor(textColor));
        // A null strokeColor leaves the button without a stroke. Any colour string here goes
        // through Color.parseColor, which throws on an unparseable value.
        if (strokeColor != null) {
            int strokeWidth = (int) (density * 1.0f);
            // The stroke is at least 1px, so on low density screens it still shows. For example,
            // density 0.75 gives (int) 0.75 = 0, which is raised to 1.
            if (strokeWidth < 1) strokeWidth = 1;
            button.setStrokeWidth(strokeWidth);
            button.setStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = (int) (density * 8.0f);
        button.setLayoutParams(params);
        button.setOnClickListener(new ActionClickListener(activity, 2, onClick));
        return button;
    }

    public static final LinearLayout createCopyCountRow(MainActivity activity, float density, Ref.ObjectRef listener,
            int[] values) {
        LinearLayout linearLayout = new LinearLayout(activity);
        // Orientation 0 is horizontal.
        linearLayout.setOrientation(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        int marginTop = (int) (8 * density);
        params.topMargin = marginTop;
        linearLayout.setLayoutParams(params);
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            MaterialButton button = new MaterialButton(activity, null);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, (int) (36 * density), 1.0f);
            // Every button except the last gets a 6dp end gap, so the row has no trailing space.
            if (index < values.length - 1) {
                sp.setMarginEnd((int) (6 * density));
            }
            button.setLayoutParams(sp);
            button.setInsetTop(0);
            button.setInsetBottom(0);
            button.setMinWidth(0);
            int padding = (int) (4 * density);
            button.setPadding(padding, 0, padding, 0);
            // A value of 1 uses the singular label. Other values format the count into the label.
            button.setText(value == 1 ? activity.getString(2131624090) : activity.getString(2131624089, new Object[]{Integer.valueOf(value)}));
            button.setAllCaps(false);
            button.setTextSize(12.0f);
            // The corner radius reuses the 8dp margin value.
            button.setCornerRadius(marginTop);
            boolean isSelected = activity.copies == value;
            applySelectionStyle(button, isSelected);
            button.setOnClickListener(new SelectDismissListener(activity, value, listener));
            linearLayout.addView(button);
        }
        return linearLayout;
    }

    public static void applyCopyCount(MainActivity activity, Integer num, boolean silent) {
        activity.rotatePages(num, silent, true, null, true);
    }

    public static void showStatusMessage(MainActivity mainActivity, String message, int defaults) {
        mainActivity.showBanner(message, false, 0L);
    }
}
