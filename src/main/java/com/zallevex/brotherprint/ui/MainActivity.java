package com.zallevex.brotherprint.ui;

import app.activation.DialogTask;
import app.activation.DismissListener;
import app.activation.ErrorHandler;
import app.activation.HeartbeatCoroutine;
import app.activation.LicenseManager;
import app.activation.LicenseRestoreCoroutine;
import app.activation.LicenseRestoreRequestCoroutine;
import app.activation.ProductType;
import app.activation.VerifiedLicense;
import app.calls.CachedPairing;
import app.calls.HomeGatewayRelay;
import app.common.Preconditions;
import app.compat.ApiHelper30;
import app.compat.ApiHelper33;
import app.convert.DocSuperResOnnxEngine;
import app.convert.DocumentConverter;
import app.convert.EffectivePageFilterParams;
import app.convert.FontHelper;
import app.convert.ImageCache;
import app.convert.ImpositionMode;
import app.convert.ManualPageSplitConfig;
import app.convert.MappingFunction;
import app.convert.NativePageSourceInfo;
import app.convert.OutputFormat;
import app.convert.Packed1BitPage;
import app.convert.PageContentBounds;
import app.convert.PageLayout;
import app.convert.PageRenderer3;
import app.convert.PageSelection;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import app.convert.PdfRenderer2;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.convert.SourcePageA3Analysis;
import app.convert.VirtualPageSlice;
import app.imaging.BitmapRenderer;
import app.imaging.DocumentEnhancer;
import app.imaging.EncodedPage;
import app.preview.ActionClickListener2;
import app.preview.ActionClickListener3;
import app.preview.ActionClickListener;
import app.preview.ActionLongClickListener;
import app.preview.ActivityAction;
import app.preview.AdjacentPageCacher;
import app.preview.BatchConvertTask;
import app.preview.ButtonUpdateAction;
import app.preview.CheckedChangeHandler;
import app.preview.CleanupMode;
import app.preview.ClearAndResetListener;
import app.preview.ClearStatusJob;
import app.preview.ConvertAndShowJob;
import app.preview.CopiesInputClickListener;
import app.preview.CrashLogHandler;
import app.preview.CropView;
import app.preview.DelayedCleanupTask;
import app.preview.DeviceDiscoveryJob;
import app.preview.DialogActionListener;
import app.preview.DismissCleanup;
import app.preview.DismissClickListener;
import app.preview.DuplexOptionClickListener;
import app.preview.DuplexPlan;
import app.preview.InsetsPaddingListener2;
import app.preview.InsetsPaddingListener;
import app.preview.ListenerRegistry;
import app.preview.LoadConverterMapTask;
import app.preview.LoadDocumentTask;
import app.preview.MainActivityCallback;
import app.preview.MainActivityClickListener;
import app.preview.MainActivityLongClickListener;
import app.preview.OpenSelectedFilesTask;
import app.preview.OpenUriJob;
import app.preview.PageActionClickListener;
import app.preview.PageNavigationClickListener;
import app.preview.PageRange2;
import app.preview.PageRenderFunction;
import app.preview.PageStepClickListener;
import app.preview.PageSwipeAction;
import app.preview.PdfPageRenderTask;
import app.preview.PdfPrintTask;
import app.preview.PreviewDialogUpdater;
import app.preview.PreviewRefreshAction;
import app.preview.PreviewRenderCallback;
import app.preview.PreviewResetTask;
import app.preview.PreviewToggleClickListener;
import app.preview.PrintActionClickListener;
import app.preview.PrintConfirmListener;
import app.preview.PrinterDiscoveryTask;
import app.preview.PrinterLookupTask;
import app.preview.ProceedCallback;
import app.preview.ProgressSeekListener;
import app.preview.RenderHighResPageTask;
import app.preview.RenderPageTask;
import app.preview.SearchTextWatcher;
import app.preview.SelectDismissListener;
import app.preview.SelectionUpdateCallback;
import app.preview.SharePdfFileTask;
import app.preview.SocketPrintTask;
import app.preview.SocketPrinterConnectTask;
import app.preview.StartPrintClickListener;
import app.preview.TopPaddingInsetsListener;
import app.preview.UriResultCallback;
import app.printer.ConfigReader;
import app.printer.DiscoveredPrinter;
import app.printer.DuplexCatalog;
import app.printer.DuplexMode;
import app.printer.MediaSizeMode;
import app.printer.OutputBinItem;
import app.printer.PaperSourceItem;
import app.printer.PrintController;
import app.printer.PrintJobConfig;
import app.printer.PrintMode;
import app.printer.PrintStageMapper;
import app.printer.PrinterDiscovery;
import app.printer.PrinterOptionUtils;
import app.printer.PrinterUiAction;
import app.printer.ScaleMode;
import app.printer.Transport;
import app.printing.PrinterUtils;
import app.render.PageUtils;
import app.util.HashUtil;
import dates.DateText;
import listener.ActivityClickListener;
import session.PreviewSession;
import ui.binding.ScreenViews;
import widgets.ViewActionListener;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.billing.PrintSettings;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Activity that holds the chosen printer, print settings and running background jobs, builds the
 * paper-source and output-bin choice lists, and starts print jobs.
 *
 * Holds the loaded document, the current page and the print settings. copies starts at 1,
 * resolution at 600 DPI and the filter at ORIGINAL.
 *
 * Main screen: holds the loaded document, the page preview and its caches, and the printer and
 * tray choices for printing.
 *
 * Single screen of the app: onCreate inflates the layout, collects its views into a ScreenViews
 * binding, wires one listener per control, restores the session's source and bin choices, starts
 * the license restore and launches two background tasks. The listener and task objects are all
 * constructed with this activity.
 */
public final class MainActivity extends AppCompatActivity {
    public static volatile boolean crashReportingStarted;

    /**
     * Parsed once, when the class is initialized, and shared by all instances.
     */
    public static final int accentColor = Color.parseColor("#2563EB");
    public static final int WHITE_COLOR;
    public static final int LIGHT_BACKGROUND_COLOR;

    /**
     * A static final field, assigned exactly once during class initialization.
     */
    public static final int MUTED_TEXT_COLOR;
    public PrintController printController;
    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public Bitmap previewBitmap;
    public Job rasterJob;
    public Job renderJob;
    public Job cacheJob;

    /**
     * Like loadJob, this stays null until something assigns it.
     */
    public Job prefetchJob;
    public Job exportJob;
    public Job importJob;
    public Job pageRenderJob;
    public Job previewJob;

    /**
     * This stays 0 until the first image import and is compared with the value captured by running
     * tasks.
     */
    public long documentVersion;
    public Job statusJob;
    public String printerName = "";

    /**
     * True only while applyPreset sets the controls from code.
     */
    public boolean isPrintDialogShown;

    // preview + dialogs
    public PreviewSession previewController;
    public AlertDialog progressDialog;
    public Dialog alertDialog;
    public Dialog errorDialog;
    public AlertDialog confirmDialog;

    /**
     * Not assigned in onCreate. It stays null until set elsewhere.
     */
    public Job loadJob;
    public boolean duplexSupported;
    public String printerHost;
    public boolean printInProgress;
    public String printerPassword;
    public boolean restoringState;
    public ScreenViews binding;
    public int sessionId;
    public DocumentConverter docConverter;
    public long lastPollTime;
    public PdfRenderer2 pdfRenderer;
    public long lastPrintTime;
    public PrinterDiscovery discoveryManager;

    /**
     * The copy count starts at 1, and summaries mention copies only above 1.
     * Multiplies both the page count and the sheet count in the print dialog.
     */
    public int copies = 1;

    /**
     * Rendered previews keyed by the string from pageCacheKey, in insertion order.
     */
    public final LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();

    // --- Printer state ---
    public String printerAddress = "";
    public String printerQueue = "";
    public Transport transport = Transport.RAW_9100;

    /**
     * Both option lists start from the same empty list until a printer is applied.
     * Both keyword lists start out sharing one initial value; the choice builders read each as an
     * Iterable of String.
     * Both option lists start as the same empty list, so the bin list is empty until options are
     * assigned.
     * Source and bin options both start as the same empty list until a printer reports its own.
     */
    public Object binOptions = mediaSourceOptions = CollectionsKt.emptyList();

    // --- Settings ---
    /**
     * The default applies on a first start. On recreation it is replaced by the value converted
     * from the saved name.
     */
    public ScaleMode paperSource = ScaleMode.AUTO;

    /**
     * The default applies on a first start. On recreation it is replaced by the value converted
     * from the saved name.
     */
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    public PageSelection pageFilter = PageSelection.ALL;
    public PrintDpi resolution = PrintDpi.DPI_600;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;

    /**
     * This holds the pages used when pageSelection is not ALL_PAGES. shouldPrintPage checks page
     * numbers against it.
     */
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    public boolean autoFit = true;
    public final ActivityResultLauncher pickDocumentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new UriResultCallback(this, 0));

    // --- Activity result launchers ---
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultCallback(this, 1));
    public final ActivityResultLauncher pickFilesLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 2));
    public final ActivityResultLauncher openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new UriResultCallback(this, 3));
    public final ActivityResultLauncher pickPhotosLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new UriResultCallback(this, 4));
    public Job thumbnailJob;
    public Job previewJob2;
    public String documentName;

    /**
     * Null unless restored from saved state. It is kept alongside paperSource under a separate
     * key.
     */
    public String rawMediaSource;

    /**
     * Null unless restored from saved state. It is kept alongside outputBin.
     */
    public String rawOutputBin;
    public LicenseManager billingManager;
    public Job jobK;
    public Job jobI;
    public boolean flagC;
    public boolean busy;
    private static final int APP_VERSION_CODE = 109;
    private static final long BUILD_EPOCH_MS = 1796059834000L;
    private static final int TRACE_BUFFER_SIZE = 8192;
    private static final int TRACE_LIMIT = 131072;
    public String fileName;
    public CleanupMode colorMode = CleanupMode.PC_NATURAL;

    /**
     * This flag is volatile so a write on one thread is seen by reads on others.
     */
    public static volatile boolean screenActive;
    public static final int neutralTintColor;
    public Job backgroundJob;
    public Job pendingJob;
    public Job installCrashDiagnostics;
    public Job refreshJob;
    public long lastTimestamp;
    public Job conversionJob;
    public String warningText;
    public boolean showPrintOutput = true;
    public PrintSettings quotaManager;
    public Job pageLoadJob;
    public Job analysisJob;
    public Job rendererInitJob;
    public boolean isPro;
    public String statusText = "";
    public static final int PRIMARY_LIMIT;
    public static final int SECONDARY_LIMIT;

    // printer state
    public String ippPath;
    public Object mediaSourceOptions;
    public long bannerTimestamp;
    public Job bannerJob;
    public String bannerMessage;
    public Function1 preferences;

    /**
     * Set when the fonts a converted document needs could not all be fetched.
     */
    public boolean conversionIncomplete;

    /**
     * The open paper-source or output-bin choice list; one at a time.
     */
    public Dialog optionDialog;

    static {
        // -1 as an ARGB int is opaque white.
        WHITE_COLOR = -1;
        LIGHT_BACKGROUND_COLOR = Color.parseColor("#F1F5F9");
        MUTED_TEXT_COLOR = Color.parseColor("#475569");
        // The idle tint of the reset button is the neutral background of unselected buttons.
        neutralTintColor = LIGHT_BACKGROUND_COLOR;
        // Nothing reads these two; they hold the free-page allowances (LAN pages a day, remote pages in all).
        PRIMARY_LIMIT = 3;
        SECONDARY_LIMIT = 10;
    }

    public static final MaterialButton createPresetButton(MainActivity mainActivity, float density, EditText editText,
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
            if (!keepPageFilter && mainActivity.pageFilter != PageSelection.ALL) {
                mainActivity.setPageParity(PageSelection.ALL);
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

            binding.label9.setText(string);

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
        ScanFilterMode filterForPage = mainActivity.effectiveFilter(pageIndex, scanFilterMode);
        // There is no packed 1-bit page for a colour pass unless the filter is BW_CLEAN_BG, so
        // those lookups return null.
        if (colorPass && filterForPage != ScanFilterMode.BW_CLEAN_BG) {
            return null;
        }
        PdfRenderer2 pdfRenderer2 = mainActivity.pdfRenderer;
        int sharpnessFor = mainActivity.thresholdFor(pageIndex, sharpness);
        boolean isWatermarkEnabled = mainActivity.isPrintable(pageIndex, watermark);
        boolean isSecondaryEnabled = mainActivity.isHalftoneEnabled(pageIndex, secondary);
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
        int sharpnessFor = mainActivity.thresholdFor(pageIndex, sharpness);
        boolean isWatermarkEnabled = mainActivity.isPrintable(pageIndex, watermark);
        boolean isSecondaryEnabled = mainActivity.isHalftoneEnabled(pageIndex, secondary);
        ScanFilterMode filterForPage = mainActivity.effectiveFilter(pageIndex, scanFilterMode);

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

            if (pageLayout.hasA3Pages()) {
                if (document.a3SplitMode == ImpositionMode.NONE_SHRINK_1_A4) {
                    PreviewSession activityHelper = mainActivity.previewController;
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
        button.setOnClickListener(new app.activation.ActionClickListener(activity, 2, onClick));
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

    // Convert supportedIppBins to a displayable list of bin names
    public final List getOutputBins() {
        Regex keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object bins = binOptions;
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
        fmtArgs[2] = plan.oddPageIndices.size() * copies;
        builder.setMessage(getString(2131624123, fmtArgs));
        builder.setPositiveButton(getString(2131624122), new CopiesInputClickListener(this, plan));
        builder.setNeutralButton(getString(2131624121), new PrintActionClickListener(this, doc, 3));
        builder.setNegativeButton(getString(2131623993), null);
        builder.show();
    }

    // Get available paper sources for the spinner
    public final List getPaperSources() {
        ThreadPoolExecutor probeExecutor = PrinterDiscovery.probeExecutor;
        boolean isInkjet = PrinterUtils.isInkjetModel(this.printerName);
        Regex keywordPattern = PrinterOptionUtils.XEROX_PATTERN;
        Object keywords = mediaSourceOptions;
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
        return binding.seekBar.getProgress() + 75;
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
        Job running = loadJob;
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
            Editable text = binding.secondInputField.getText();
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

            binding.button32.setEnabled(false);
            binding.button15.setEnabled(false);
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
                autoOrientation, enableHalftone, filter, pageSet,
                checked, isIppTransport, this.ippPath,
                packingMode, duplexMode, this.paperSource,
                this.rawMediaSource, this.outputBin,
                this.rawOutputBin, printerName
            );

            // Storing the job in loadJob is what lets the guard at the top refuse a second start
            // while it runs.
            loadJob = BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SocketPrintTask(this, printJobConfig, checked, ip,
                    clampedCopies, verticalFlip, totalPages, advancedMode, null)
            );
            return;
        }

        // Android system print service path
        binding.button32.setEnabled(false);
        binding.button15.setEnabled(false);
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

        loadJob = BuildersKt.launch(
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

    /**
     * The banner is always made visible. A null document gets a neutral prompt; otherwise the text
     * and colours follow a3SplitMode.
     */
    public final void updateStatusBanner(PdfMeta pdfMeta) {
        binding.button1.setVisibility(0);
        if (pdfMeta == null) {
            binding.button1.setText(getString(2131623986));
            binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EEF2FF")));
            binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#C7D2FE")));
            binding.button1.setTextColor(Color.parseColor("#4338CA"));
            return;
        }
        PageLayout pageLayout = pdfMeta.a3Analysis;
        if (pageLayout == null) {
            // No analysis yet: build a default entry for every source page
            int count = pdfMeta.sourcePageCount;
            // At least one placeholder entry is built, so a document reporting 0 source pages
            // still yields a layout to plan from.
            if (count < 1) {
                count = 1;
            }
            ArrayList analyses = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                analyses.add(new SourcePageA3Analysis(i, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, 0, false, 32764));
            }
            pageLayout = new PageLayout(analyses, count, 0);
        }
        // The planned page count is computed for every mode but shown only when mode 0 finds A3
        // pages.
        int size = pageLayout.fillMissingAnalyses().planPages(ImpositionMode.SPLIT_2_A4_SEQUENTIAL).size();
        int ordinal = pdfMeta.a3SplitMode.ordinal();
        if (ordinal == 0) {
            if (pageLayout.hasA3Pages()) {
                binding.button1.setText(getString(2131623990, Integer.valueOf(size)));
                binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
                binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#F59E0B")));
                binding.button1.setTextColor(Color.parseColor("#B45309"));
            } else {
                binding.button1.setText(getString(2131623988));
                binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F1F5F9")));
                binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CBD5E1")));
                binding.button1.setTextColor(Color.parseColor("#334155"));
            }
            return;
        }
        int pageCount = pdfMeta.pageCount;
        // Modes 1 and 2 share colours but use different strings. An ordinal outside 0..3 throws,
        // so adding a split mode needs a branch here.
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                binding.button1.setText(getString(2131623987, Integer.valueOf(pageCount)));
                binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCFCE7")));
                binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#34D399")));
                binding.button1.setTextColor(Color.parseColor("#047857"));
            } else {
                binding.button1.setText(getString(2131623985, Integer.valueOf(pageCount)));
                binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DBEAFE")));
                binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#60A5FA")));
                binding.button1.setTextColor(Color.parseColor("#1D4ED8"));
            }
        } else {
            binding.button1.setText(getString(2131623989, Integer.valueOf(pageCount)));
            binding.button1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DBEAFE")));
            binding.button1.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#60A5FA")));
            binding.button1.setTextColor(Color.parseColor("#1D4ED8"));
        }
    }

    /**
     * Toggles one page in or out of the print selection and returns whether that page will now
     * print. Without a document, or with at most one page, nothing changes and true is returned,
     * so a single page can never be deselected.
     */
    public final boolean togglePage(int i) {
        PdfMeta pdfMeta = this.document;
        if (pdfMeta == null) {
            return true;
        }
        int size = pdfMeta.pageCount;
        if (size <= 1) {
            return true;
        }
        
        int index = RangesKt.coerceIn(i, 0, size - 1);
        PageRange2 allPages = PageRange2.ALL_PAGES;
        LinkedHashSet linkedHashSet = this.selectedPages;
        // Rule kept here: selectedPages is empty whenever pageSelection is ALL_PAGES and holds the
        // chosen indices only under CUSTOM_SELECTED. With 4 pages, toggling page 2 from ALL_PAGES
        // gives {0, 1, 3}.
        if (this.pageSelection == allPages) {
            // Switch to a custom selection that holds every page except the toggled one
            this.pageSelection = PageRange2.CUSTOM_SELECTED;
            linkedHashSet.clear();
            
            for (int i2 = 0; i2 < size; i2++) {
                if (i2 != index) {
                    linkedHashSet.add(Integer.valueOf(i2));
                }
            }
        } else {
            if (linkedHashSet.contains(Integer.valueOf(index))) {
                linkedHashSet.remove(Integer.valueOf(index));
            } else {
                linkedHashSet.add(Integer.valueOf(index));
                // Once every page is selected again, the mode collapses back to ALL_PAGES.
                // Toggling page 2 back in {0, 1, 3} reaches 4 entries and clears the set. Removing
                // pages can leave an empty custom set; it stays CUSTOM_SELECTED.
                if (linkedHashSet.size() >= size) {
                    this.pageSelection = allPages;
                    linkedHashSet.clear();
                }
            }
        }
        
        updatePageSummary();
        return shouldPrintPage(index);
    }

    public final void clearPreviews() {
        Bitmap bitmap = this.previewBitmap;
        Iterator it = this.bitmapCache.entrySet().iterator();
        while (it.hasNext()) {
            // Entries are compared by reference, so only the bitmap currently on screen survives.
            // If previewBitmap is null, entries holding null survive instead.
            if (((Map.Entry) it.next()).getValue() != bitmap) {
                it.remove();
            }
        }
        binding.previewView.setPrevPageBitmap(null);
        binding.previewView.setNextPageBitmap(null);
    }

    public final String describeSelection(ParseResult parseResult, int i) {
        String string;
        // An invalid parse result gets the same message whatever the page filter is.
        if (!parseResult.valid) {
            string = getString(2131624369);
        } else {
            List list = parseResult.pageIndices;
            int size = list.size();
            int ordinal = this.pageFilter.ordinal();
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            if (ordinal != 4) {
                                throw new NoWhenBranchMatchedException();
                            }
                            String joined = CollectionsKt.joinToString(CollectionsKt.take(list, 6), ",", "", "", -1, "...", new MappingFunction(3));
                            // The ellipsis is added only when the list has more than six entries;
                            // the count argument is always the full list size.
                            string = getString(2131624366, joined.concat(list.size() > 6 ? "..." : ""), Integer.valueOf(size));
                        } else {
                            if (binding.optionCheckBox.isChecked()) {
                                string = getString(2131624368, Integer.valueOf(size));
                            } else {
                                string = getString(2131624367, Integer.valueOf(size));
                            }
                        }
                    } else {
                        string = getString(2131624371, Integer.valueOf(size));
                    }
                } else {
                    // currentPage is zero-based, so the label shows it plus one.
                    string = getString(2131624365, Integer.valueOf(this.currentPage + 1));
                }
            } else {
                // Only this branch uses the argument i; the other branches ignore it.
                string = getString(2131624363, Integer.valueOf(i));
            }
        }
        return string;
    }

    public final void updateCopyControls() {
        String string;
        if (this.copies == 1) {
            string = getString(2131624090);
        } else {
            string = getString(2131624089, Integer.valueOf(this.copies));
        }
        binding.button11.setText(string);
        // These enable rules keep copies within 1..99 through the minus and plus buttons.
        binding.button5.setEnabled(this.copies > 1);
        binding.button6.setEnabled(this.copies < 99);
        boolean z = this.copies > 1;
        binding.button11.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(z ? "#DBEAFE" : "#EFF6FF")));
        binding.button11.setStrokeColor(ColorStateList.valueOf(Color.parseColor(z ? "#2563EB" : "#93C5FD")));
        // Only the presets 1, 2, 3 and 5 have buttons, so a count such as 4 leaves none of them
        // highlighted.
        applySelectionStyle(binding.button7, this.copies == 1);
        applySelectionStyle(binding.button8, this.copies == 2);
        applySelectionStyle(binding.button9, this.copies == 3);
        applySelectionStyle(binding.button10, this.copies == 5);
    }

    public final void startSearch() {
        String query = this.printerAddress;
        // A non-empty pageRange takes priority over whatever is typed in the field. A null field
        // text ends up as an empty query, not null.
        if (query.length() == 0) {
            // Fall back to the trimmed text of the input field
            Editable text = binding.secondInputField.getText();
            String raw;
            if (text != null && (raw = text.toString()) != null) {
                query = StringsKt.trim((CharSequence) raw).toString();
            } else {
                query = null;
            }
            if (query == null) {
                query = "";
            }
        }
        Job previous = this.previewJob2;
        if (previous != null) {
            previous.cancel((CancellationException) null);
        }
        // The button is disabled and relabelled before the task launches, so a second tap cannot
        // start an overlapping search.
        binding.button2.setEnabled(false);
        binding.button2.setText(getString(2131623999));
        binding.label9.setText(getString(2131624516));
        Job running = this.loadJob;
        if (running != null) {
            running.cancel((CancellationException) null);
        }
        // loadJob is cleared so it no longer refers to the earlier job once the new task starts.
        this.loadJob = null;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SocketPrinterConnectTask(this, query, null));
    }

    public final void updateResolutionButtons() {
        // Exactly one of the two buttons is highlighted; any value other than DPI_600 lights
        // button12.
        applySelectionStyle(binding.button13, this.resolution == PrintDpi.DPI_600);
        applySelectionStyle(binding.button12, this.resolution != PrintDpi.DPI_600);
    }

    public final boolean handleIntent(Intent intent) {
        Object emptyList = CollectionsKt.emptyList();
        if (intent == null) {
            return false;
        }
        Uri data = intent.getData();
        boolean isView = Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW");
        Uri uri = null;
        // Deep links are consumed here and always return false, even when parameters were applied,
        // so no document load follows.
        if (isView && StringsKt.equals(data != null ? data.getScheme() : null, "hawkeye", true)) {
            // Deep link: apply the inviter and redeem code query parameters
            if (data != null) {
                // getQueryParameter throws on opaque URIs, so those are rejected before reading
                // parameters.
                if (!data.isHierarchical()) {
                    return false;
                }
                Object inviterParam;
                try {
                    inviterParam = data.getQueryParameter("inv");
                } catch (Throwable th) {
                    inviterParam = ResultKt.createFailure(th);
                }
                String inviterRaw = (String) (inviterParam instanceof Result.Failure ? null : inviterParam);
                String inviter = StringsKt.trim((CharSequence) (inviterRaw == null ? "" : inviterRaw)).toString();
                if (inviter.length() > 0) {
                    // The inviter is bound before the code is redeemed; blank values after
                    // trimming are skipped.
                    billingManager.bindInviter(this, inviter, false, null);
                }
                Object codeParam;
                try {
                    codeParam = data.getQueryParameter("code");
                } catch (Throwable th2) {
                    codeParam = ResultKt.createFailure(th2);
                }
                String codeRaw = (String) (codeParam instanceof Result.Failure ? null : codeParam);
                String code = StringsKt.trim((CharSequence) (codeRaw != null ? codeRaw : "")).toString();
                if (code.length() > 0) {
                    billingManager.redeemInput(this, code, null);
                    // The licence status is refreshed only after a code was submitted.
                    refreshQuotaUi();
                }
            }
            return false;
        }
        String type = intent.getType();
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            Object streams;
            try {
                // API 34 and above use a different lookup; older versions read the untyped list
                // extra. Any failure falls back to an empty list, not an exception.
                if (Build.VERSION.SDK_INT >= 34) {
                    streams = IntentCompat.getParcelableArrayListExtra(intent, "android.intent.extra.STREAM", Uri.class);
                } else {
                    streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                }
                if (streams == null) {
                    streams = emptyList;
                }
            } catch (Throwable th3) {
                streams = ResultKt.createFailure(th3);
            }
            List list2 = (List) (!(streams instanceof Result.Failure) ? streams : emptyList);
            // Stream extras and ClipData URIs are merged into one set, dropping duplicates while
            // keeping first-seen order. If both are empty, the intent is not handled.
            LinkedHashSet linkedHashSet = new LinkedHashSet<>(list2);
            try {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        ClipData.Item itemAt = clipData.getItemAt(i);
                        if (itemAt != null) {
                            Uri itemUri = itemAt.getUri();
                            if (itemUri != null) {
                                linkedHashSet.add(itemUri);
                            }
                        }
                    }
                }
            } catch (Throwable th4) {
                ResultKt.createFailure(th4);
            }
            if (!linkedHashSet.isEmpty()) {
                handlePickedUris(type, CollectionsKt.toList(linkedHashSet));
                return true;
            }
            return false;
        }
        ArrayList arrayList = new ArrayList<>();
        try {
            ClipData clipData2 = intent.getClipData();
            // Even for SEND or VIEW, more than one ClipData URI is treated as a multi-file share.
            if (clipData2 != null && clipData2.getItemCount() > 1) {
                int itemCount2 = clipData2.getItemCount();
                for (int i2 = 0; i2 < itemCount2; i2++) {
                    ClipData.Item itemAt2 = clipData2.getItemAt(i2);
                    if (itemAt2 != null) {
                        Uri itemUri = itemAt2.getUri();
                        if (itemUri != null) {
                            arrayList.add(itemUri);
                        }
                    }
                }
            }
        } catch (Throwable th5) {
            ResultKt.createFailure(th5);
        }
        // A single clip item falls through to the single-URI path below.
        if (arrayList.size() > 1) {
            handlePickedUris(type, CollectionsKt.distinct(arrayList));
            return true;
        }
        Object firstClipUri;
        try {
            ClipData clipData3 = intent.getClipData();
            if (clipData3 != null) {
                if (clipData3.getItemCount() <= 0) {
                    clipData3 = null;
                }
                if (clipData3 != null) {
                    ClipData.Item itemAt3 = clipData3.getItemAt(0);
                    if (itemAt3 != null) {
                        firstClipUri = itemAt3.getUri();
                    } else {
                        firstClipUri = null;
                    }
                } else {
                    firstClipUri = null;
                }
            } else {
                firstClipUri = null;
            }
        } catch (Throwable th6) {
            firstClipUri = ResultKt.createFailure(th6);
        }
        Uri clipUri = (Uri) (firstClipUri instanceof Result.Failure ? null : firstClipUri);
        String action = intent.getAction();
        if (action != null) {
            // Switch on the action: VIEW or SEND
            int hashCode = action.hashCode();
            // The hash comparison is only a quick pre-check; the equals call confirms the action,
            // so a hash collision cannot misroute.
            if (hashCode != -1173264947) {
                if (hashCode == -1173171990 && action.equals("android.intent.action.VIEW")) {
                    // For VIEW the priority is the data URI, then the stream extra, then the first
                    // clip item.
                    uri = intent.getData();
                    if (uri == null) {
                        uri = getStreamUri(intent);
                        if (uri == null) {
                            uri = clipUri;
                        }
                    }
                }
            } else if (action.equals("android.intent.action.SEND")) {
                // For SEND the priority is the stream extra, then the first clip item, then the
                // data URI. Any other action leaves uri null and returns false.
                uri = getStreamUri(intent);
                if (uri == null) {
                    if (clipUri == null) {
                        uri = intent.getData();
                    } else {
                        uri = clipUri;
                    }
                }
            }
        }
        if (uri != null) {
            loadDocument(this, uri, type, false, 4);
            return true;
        }
        return false;
    }

    /**
     * The button shows the duplex label unless all of these hold: no color support, switch1 off,
     * host not blocked, and a model that is not a duplex model. The address falls back to the
     * trimmed field text, and missing text becomes empty.
     */
    public final void refreshActionLabel() {
        String str;
        String address;
        if (this.printerAddress.length() != 0) {
            address = this.printerAddress;
        } else {
            ScreenViews screenViews = this.binding;
            if (screenViews == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Falls back to the address typed into the input field
            Editable text = screenViews.secondInputField.getText();
            if (text == null || (str = text.toString()) == null) {
                address = null;
            } else {
                address = StringsKt.trim((CharSequence) str).toString();
            }
            if (address == null) {
                address = "";
            }
        }
        boolean duplex = true;
        if (!this.duplexSupported) {
            ScreenViews screenViews2 = this.binding;
            if (screenViews2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (!screenViews2.switch1.isChecked()) {
                ConcurrentHashMap concurrentHashMap = PrintController.cache;
                if (!PrinterUtils.isBlockedHost(address)) {
                    List list = ConfigReader.IPP_PATHS;
                    if (!ConfigReader.isDuplexModel(this.printerName)) {
                        duplex = false;
                    }
                }
            }
        }
        ScreenViews screenViews3 = this.binding;
        if (screenViews3 != null) {
            screenViews3.button15.setText(getString(duplex ? R.string.duplex_print : R.string.itemized_list));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }

    /**
     * An empty list does nothing. Permission failures for single URIs are ignored, so a URI that
     * cannot be persisted is still opened.
     */
    public final void handlePickedUris(String mimeType, List list) {
        if (list.isEmpty()) {
            return;
        }
        // Keeps read access to the picked files
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Uri uri = (Uri) it.next();
            try {
                getContentResolver().takePersistableUriPermission(uri, 1);
            } catch (Exception ignored) {
            }
        }
        // A single URI is loaded directly whatever its type. Several images go to
        // onImagesSelected, and anything else goes to a new import task.
        if (list.size() == 1) {
            loadDocument(this, (Uri) list.get(0), mimeType, false, 4);
            return;
        }
        if (mimeType != null && StringsKt.startsWith(mimeType, "image/", true)) {
            onImagesSelected(list);
            return;
        }
        // The earlier import is cancelled and the version raised. Only the new task receives the
        // new value; any import started before holds an older one.
        Job coroutineJob = this.importJob;
        if (coroutineJob != null) {
            coroutineJob.cancel((CancellationException) null);
        }
        long j = this.documentVersion + 1;
        this.documentVersion = j;
        this.importJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new OpenSelectedFilesTask(j, this, null, mimeType, list));
    }

    /**
     * Exactly one of the eight buttons is styled as selected, the one matching colorMode. The page
     * summary is refreshed afterwards.
     */
    public final void updateEnhanceButtons() {
        ScreenViews screenViews = this.binding;
        if (screenViews == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews.button24, this.colorMode == CleanupMode.PC_NATURAL);
        ScreenViews screenViews2 = this.binding;
        if (screenViews2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews2.button22, this.colorMode == CleanupMode.CLEAN_WATERMARK);
        ScreenViews screenViews3 = this.binding;
        if (screenViews3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews3.button28, this.colorMode == CleanupMode.SMART_OPTIMIZE);
        ScreenViews screenViews4 = this.binding;
        if (screenViews4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews4.button26, this.colorMode == CleanupMode.REMOVE_SHADOW);
        ScreenViews screenViews5 = this.binding;
        if (screenViews5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews5.button23, this.colorMode == CleanupMode.ENHANCE_TEXT);
        ScreenViews screenViews6 = this.binding;
        if (screenViews6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews6.button21, this.colorMode == CleanupMode.BW_CLEAN_BG);
        ScreenViews screenViews7 = this.binding;
        if (screenViews7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews7.button25, this.colorMode == CleanupMode.REMOVE_MOIRE);
        ScreenViews screenViews8 = this.binding;
        if (screenViews8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews8.button27, this.colorMode == CleanupMode.SHARPEN_REPAIR);
        updatePageSummary();
    }

    public final void updatePageSummary() {
        int textColor;
        PdfMeta pdfMeta = this.document;
        // Page controls are shown for a filtered mode, or for the original one when its switch is on
        boolean showControls = this.filterMode != ScanFilterMode.ORIGINAL;
        if (this.filterMode == ScanFilterMode.ORIGINAL) {
            ScreenViews screenViews = this.binding;
            if (screenViews == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            showControls = screenViews.switch4.isChecked();
        }
        // The page panel is hidden for no document, a single page, or controls switched off.
        // Nothing else on the panel is updated in that case.
        if (pdfMeta == null || pdfMeta.pageCount <= 1 || !showControls) {
            ScreenViews screenViews2 = this.binding;
            if (screenViews2 != null) {
                screenViews2.layout2.setVisibility(8);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
        ScreenViews screenViews3 = this.binding;
        if (screenViews3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        screenViews3.layout2.setVisibility(0);
        int pageCount = pdfMeta.pageCount;
        ScanFilterMode scanFilterMode = this.filterMode;
        String modeLabel;
        if (scanFilterMode != ScanFilterMode.ORIGINAL) {
            modeLabel = getFitModeLabel(scanFilterMode);
        } else {
            modeLabel = getString(R.string.fit_mode_original);
            Intrinsics.checkNotNull(modeLabel);
        }
        // pageCount is at least 2 here, so the range is valid. For example, currentPage 7 in a
        // 5-page document becomes 4 and is shown as page 5.
        int page = RangesKt.coerceIn(this.currentPage, 0, pageCount - 1);
        ScreenViews screenViews4 = this.binding;
        if (screenViews4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String string = getString(R.string.preview_page, page + 1);
        screenViews4.button47.setText(string);
        // Only selected pages that exist in the current document count
        ArrayList arrayList = new ArrayList();
        for (Object obj : this.selectedPages) {
            int index = ((Number) obj).intValue();
            if (index >= 0 && index < pageCount) {
                arrayList.add(obj);
            }
        }
        // Values come from a set, so the sorted list has no duplicates.
        List validPages = CollectionsKt.sorted(arrayList);
        ScreenViews screenViews5 = this.binding;
        if (screenViews5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // All pages shows the page count. An empty valid selection falls back to the current-page
        // summary, and one page shows its 1-based number. More pages show the count and the first
        // five of the list, with "…" appended when there are more than five.
        String summary = this.pageSelection == PageRange2.ALL_PAGES ? getString(R.string.print_summary_all, modeLabel, Integer.valueOf(pageCount)) : validPages.isEmpty() ? getString(R.string.print_summary_current, modeLabel) : validPages.size() == 1 ? getString(R.string.print_summary_single, modeLabel, Integer.valueOf(((Number) validPages.get(0)).intValue() + 1)) : getString(R.string.print_summary_multiple, modeLabel, Integer.valueOf(validPages.size()), CollectionsKt.joinToString(CollectionsKt.take(validPages, 5), ",", "", "", -1, "...", new MappingFunction(2)) + (validPages.size() > 5 ? "…" : ""));
        screenViews5.label3.setText(summary);
        if (shouldPrintPage(page)) {
            ScreenViews screenViews6 = this.binding;
            if (screenViews6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String string2 = getString(R.string.print_panel_selected);
            screenViews6.button53.setText(string2);
            ScreenViews screenViews7 = this.binding;
            if (screenViews7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList backgroundTint = ColorStateList.valueOf(Color.parseColor("#ECFDF5"));
            screenViews7.button53.setBackgroundTintList(backgroundTint);
            ScreenViews screenViews8 = this.binding;
            if (screenViews8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList strokeColor = ColorStateList.valueOf(Color.parseColor("#34D399"));
            screenViews8.button53.setStrokeColor(strokeColor);
            ScreenViews screenViews9 = this.binding;
            if (screenViews9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            textColor = android.graphics.Color.parseColor("#047857");
            screenViews9.button53.setTextColor(textColor);
        } else {
            ScreenViews screenViews10 = this.binding;
            if (screenViews10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String string3 = getString(R.string.print_panel_excluded);
            screenViews10.button53.setText(string3);
            ScreenViews screenViews11 = this.binding;
            if (screenViews11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList backgroundTint2 = ColorStateList.valueOf(Color.parseColor("#FFFFFF"));
            screenViews11.button53.setBackgroundTintList(backgroundTint2);
            ScreenViews screenViews12 = this.binding;
            if (screenViews12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList strokeColor2 = ColorStateList.valueOf(Color.parseColor("#94A3B8"));
            screenViews12.button53.setStrokeColor(strokeColor2);
            ScreenViews screenViews13 = this.binding;
            if (screenViews13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            textColor = android.graphics.Color.parseColor("#475569");
            screenViews13.button53.setTextColor(textColor);
        }
        PageRange2 pageRange2 = PageRange2.ALL_PAGES;
        boolean allPages = this.pageSelection == pageRange2;
        boolean currentOnly = false;
        // When the only selected page is 0 and page 0 is current, both flags are true. custom
        // covers every other partial choice, including an empty selection and a single page that
        // is neither first nor current.
        boolean firstOnly = !allPages && validPages.size() == 1 && ((Number) validPages.get(0)).intValue() == 0;
        if (!allPages && validPages.size() == 1 && ((Number) validPages.get(0)).intValue() == page) {
            currentOnly = true;
        }
        boolean custom = (allPages || firstOnly || currentOnly) ? false : true;
        ScreenViews screenViews14 = this.binding;
        if (screenViews14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews14.button46, allPages);
        ScreenViews screenViews15 = this.binding;
        if (screenViews15 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews15.button48, firstOnly);
        ScreenViews screenViews16 = this.binding;
        if (screenViews16 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // On the first page the "first page" button already covers the current one
        applySelectionStyle(screenViews16.button47, (currentOnly && page == 0) ? false : currentOnly);
        ScreenViews screenViews17 = this.binding;
        if (screenViews17 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(screenViews17.button49, custom);
        ScreenViews screenViews18 = this.binding;
        if (screenViews18 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The count is shown only when more than one valid page is selected.
        screenViews18.button49.setText((allPages || validPages.size() <= 1) ? getString(R.string.custom_pages) : getString(R.string.custom_pages_count, Integer.valueOf(validPages.size())));
    }

    /**
     * Runs once per process. It chains the crash handler, resets state on a version change, and
     * otherwise gathers the stages left active, the last Java crash and the newest unseen abnormal
     * exit. When something went wrong during a stage, it writes a flag that disables the matching
     * native path. Every failure is swallowed, so diagnostics never stop startup.
     */
    public final void installCrashDiagnostics() {
        if (crashReportingStarted) {
            return;
        }
        // Set before any work, so a failure further down is not retried in this process.
        crashReportingStarted = true;
        File cacheDir = getApplicationContext().getCacheDir();
        File file = new File(cacheDir, "hawkeye_last_java_crash.txt");
        File file2 = new File(cacheDir, "hawkeye_active_stage.txt");
        try {
            // The previous default handler is passed along so it stays reachable. The crash file
            // given here is the one read and deleted below on a later start.
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(file, Thread.getDefaultUncaughtExceptionHandler()));
        } catch (Throwable ignored) {
        }
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("hawkeye_crash_diag_prefs", 0);
            // The default -1 makes a first install count as a version change. The first launch of
            // each version therefore clears the cache files and reports nothing from before.
            if (sharedPreferences.getInt("last_seen_version_code", -1) != APP_VERSION_CODE) {
                // A new app version starts without the flags and markers of the previous one
                Iterator it = CollectionsKt.listOf(new String[]{"hawkeye_disable_vk.flag", "hawkeye_disable_vk_fp16.flag", "hawkeye_disable_arm82.flag", "hawkeye_disable_jnigraphics.flag", "hawkeye_disable_rec_batch.flag", "hawkeye_active_stage.txt", "hawkeye_last_java_crash.txt"}).iterator();
                while (it.hasNext()) {
                    try {
                        new File(cacheDir, (String) it.next()).delete();
                    } catch (Throwable ignored) {
                    }
                }
                // commit() writes synchronously, so the new version code is stored before
                // returning. Anything left over from the previous version is dropped, not
                // reported.
                sharedPreferences.edit().putInt("last_seen_version_code", APP_VERSION_CODE).commit();
                return;
            }
            // The constant is only a fallback if the package lookup fails. Exits older than this
            // time are ignored, so those from before the current install or update never count.
            long lastUpdate = BUILD_EPOCH_MS;
            try {
                // API 33 and above take the PackageInfoFlags overload; older versions take int
                // flags.
                lastUpdate = Build.VERSION.SDK_INT >= 33 ? getPackageManager().getPackageInfo(getPackageName(), ApiHelper33.packageInfoFlags()).lastUpdateTime : getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Throwable ignored) {
            }
            // Stages that were still marked active when the app last stopped
            ArrayList stages = new ArrayList();
            // The file is deleted after reading, so each set of stages is acted on once. Blank
            // lines and IDLE do not count as active.
            if (file2.exists()) {
                try {
                    Iterator it2 = FilesKt.readLines(file2, Charsets.UTF_8).iterator();
                    while (it2.hasNext()) {
                        String stage = StringsKt.trim((CharSequence) (String) it2.next()).toString();
                        if (stage.length() > 0 && !stage.equals("IDLE")) {
                            stages.add(stage);
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    file2.delete();
                } catch (Throwable ignored) {
                }
            }
            String javaCrash = null;
            // The crash file is deleted after reading; blank text counts as no crash.
            if (file.exists()) {
                try {
                    String crashText = StringsKt.trim((CharSequence) FilesKt.readText(file, Charsets.UTF_8)).toString();
                    if (crashText.length() != 0) {
                        javaCrash = crashText;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }
            String exitReport = null;
            boolean cleanExit = false;
            exitInfo:
            if (Build.VERSION.SDK_INT >= 30) {
                List exits;
                long lastSeenExit;
                try {
                    Object systemService = getSystemService("activity");
                    ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                    exits = activityManager != null ? ApiHelper30.historicalExitReasons(activityManager, getPackageName()) : null;
                    if (exits == null) {
                        exits = EmptyList.INSTANCE;
                    }
                    // Only exits newer than this stored timestamp count, so each exit is acted on
                    // once. The default 0 lets every listed exit count on the first pass.
                    lastSeenExit = sharedPreferences.getLong("last_seen_exit_ts", 0L);
                    ApplicationExitInfo latest = (ApplicationExitInfo) CollectionsKt.firstOrNull(exits);
                    // The latest exit was an intended one: self exit, user request, user stop or package update
                    cleanExit = latest != null && latest.getTimestamp() >= lastUpdate && (latest.getReason() == 10 || latest.getReason() == 11 || latest.getReason() == 1 || latest.getReason() == 16);
                } catch (Throwable ignored) {
                    cleanExit = false;
                    break exitInfo;
                }
                ApplicationExitInfo found;
                try {
                    ApplicationExitInfo match = null;
                    Iterator it3 = exits.iterator();
                    while (it3.hasNext()) {
                        ApplicationExitInfo candidate = (ApplicationExitInfo) it3.next();
                        // Newest unseen abnormal exit since this version was installed
                        if (candidate.getTimestamp() > lastSeenExit && candidate.getTimestamp() >= lastUpdate && (candidate.getReason() == 5 || candidate.getReason() == 4 || candidate.getReason() == 3 || candidate.getReason() == 6 || candidate.getReason() == 2 || candidate.getReason() == 9 || ((candidate.getReason() == 13 || candidate.getReason() == 0) && !stages.isEmpty()))) {
                            match = candidate;
                            break;
                        }
                    }
                    found = match;
                    if (found == null) {
                        break exitInfo;
                    }
                    // The timestamp is stored before the report is built, so a failure further
                    // down cannot make the same exit count again on the next start.
                    sharedPreferences.edit().putLong("last_seen_exit_ts", found.getTimestamp()).commit();
                    int reason = found.getReason();
                    // Reasons without a name here are shown as REASON_ followed by the number.
                    String reasonText = reason != 2 ? reason != 3 ? reason != 4 ? reason != 5 ? reason != 6 ? reason != 9 ? "REASON_" + found.getReason() : "REASON_EXCESSIVE_RESOURCE_USAGE" : "REASON_ANR" : "REASON_CRASH_NATIVE" : "REASON_CRASH (Java)" : "REASON_LOW_MEMORY (OOM)" : "REASON_SIGNALED";
                    int status = found.getStatus();
                    // The status is read as a POSIX signal number; any other value is shown raw.
                    String statusText = status != 4 ? status != 6 ? status != 7 ? status != 8 ? status != 9 ? status != 11 ? "status=" + found.getStatus() : "SIGSEGV(11)" : "SIGKILL(9)" : "SIGFPE(8)" : "SIGBUS(7)" : "SIGABRT(6)" : "SIGILL(4)";
                    // PSS and RSS are given in kB, so dividing by 1024 gives truncated MB. For
                    // example, 524800 kB becomes 512.
                    long pss = found.getPss() / 1024;
                    long rss = found.getRss() / 1024;
                    String description = found.getDescription();
                    exitReport = (((reasonText + " / " + statusText) + " / PSS=" + pss + "MB RSS=" + rss + "MB") + "\ndesc=") + (description == null ? "(none)" : description);
                } catch (Throwable ignored) {
                    exitReport = null;
                    break exitInfo;
                }
                // Reads at most TRACE_LIMIT bytes of the exit trace
                try {
                    InputStream traceInputStream = found.getTraceInputStream();
                    if (traceInputStream != null) {
                        try {
                            // The initial capacity is the smaller of the limit and 16384 bytes;
                            // the buffer grows as needed up to the limit.
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.min(TRACE_LIMIT, 16384));
                            byte[] buffer = new byte[TRACE_BUFFER_SIZE];
                            int total = 0;
                            while (total < TRACE_LIMIT) {
                                // The request shrinks near the end so the total never passes
                                // TRACE_LIMIT. For example, after 130000 bytes at most 1072 more
                                // are asked for. Sixteen full reads of 8192 reach 131072 and stop
                                // the loop.
                                int read = traceInputStream.read(buffer, 0, Math.min(TRACE_BUFFER_SIZE, TRACE_LIMIT - total));
                                // read returns -1 at end of stream; 0 is also taken as the end.
                                if (read <= 0) {
                                    break;
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                                total += read;
                            }
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
                            if (byteArray.length != 0) {
                                logNativeStrings(byteArray);
                            }
                        } catch (Throwable th) {
                            // Closes the stream, attaching any close failure to th, before
                            // rethrowing.
                            CloseableKt.closeFinally(traceInputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(traceInputStream, null);
                    }
                } catch (Throwable ignored) {
                }
            }
            // Nothing happens when there is no abnormal exit, no Java crash, and either no
            // interrupted stage or a latest exit that was intended. So stages left active by an
            // intended exit never disable anything.
            if (exitReport == null && javaCrash == null && (stages.isEmpty() || cleanExit)) {
                return;
            }
            if (!stages.isEmpty()) {
                // The limit -1 means every stage is kept in the joined text.
                String joinedStages = CollectionsKt.joinToString(stages, " | ", "", "", -1, "...", null);
                // Switches off the native path whose stage was interrupted; Vulkan steps down from FP16 first
                if (StringsKt.contains(joinedStages, "vk_", false)) {
                    File file3 = new File(cacheDir, "hawkeye_disable_vk_fp16.flag");
                    File file4 = new File(cacheDir, "hawkeye_disable_vk.flag");
                    if (!file3.exists()) {
                        FilesKt.writeText(file3, joinedStages, Charsets.UTF_8);
                        new File(cacheDir, "hawkeye_vk_bench_v6.bin").delete();
                        new File(cacheDir, "hawkeye_vk_pipeline_fp16_v6.bin").delete();
                    } else if (!file4.exists()) {
                        FilesKt.writeText(file4, joinedStages, Charsets.UTF_8);
                        new File(cacheDir, "hawkeye_vk_bench_v6.bin").delete();
                    }
                } else if (StringsKt.contains(joinedStages, "arm82_", false)) {
                    FilesKt.writeText(new File(cacheDir, "hawkeye_disable_arm82.flag"), joinedStages, Charsets.UTF_8);
                } else if (StringsKt.contains(joinedStages, "onnx_rec_batch", false)) {
                    FilesKt.writeText(new File(cacheDir, "hawkeye_disable_rec_batch.flag"), joinedStages, Charsets.UTF_8);
                } else if (StringsKt.contains(joinedStages, "jni_ss3", false) || StringsKt.contains(joinedStages, "jni_alpha", false) || StringsKt.contains(joinedStages, "jni_paper", false)) {
                    FilesKt.writeText(new File(cacheDir, "hawkeye_disable_jnigraphics.flag"), joinedStages, Charsets.UTF_8);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Enables the page tool buttons when a document is loaded and styles the reset
     * button from the edit count of the current page.
     */
    public final void updateEditButtons() {
        PdfMeta document = this.document;
        // The stroke is one density-independent pixel, truncated to whole pixels and never below
        // 1. Density 0.75 gives 0 and is raised to 1, and density 2.625 gives 2.
        int strokeWidth = (int) (getResources().getDisplayMetrics().density * 1.0F);
        if (strokeWidth < 1) {
            strokeWidth = 1;
        }
        int idleTint = neutralTintColor;
        float dimmedAlpha = 0.45F;
        // With no document, all four buttons are disabled and dimmed to 0.45, and the reset button
        // gets its idle label, tint and no stroke.
        if (document == null) {
            ScreenViews binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            MaterialButton[] buttons = new MaterialButton[4];
            MaterialButton resetButton = binding.button43;
            buttons[0] = binding.button42;
            buttons[1] = binding.button41;
            buttons[2] = binding.button44;
            buttons[3] = resetButton;
            for (Object item : ArraysKt.asList(buttons)) {
                View view = (MaterialButton) item;
                view.setEnabled(false);
                view.setAlpha(0.45F);
            }
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding2.button43.setText(getString(2131624051));
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.button43.setBackgroundTintList(ColorStateList.valueOf(idleTint));
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.button43.setTextColor(Color.parseColor("#64748B"));
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding5.button43.setStrokeWidth(0);
            return;
        }
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        MaterialButton[] buttons = new MaterialButton[3];
        MaterialButton adjustButton = binding.button44;
        buttons[0] = binding.button42;
        buttons[1] = binding.button41;
        buttons[2] = adjustButton;
        for (Object item : ArraysKt.asList(buttons)) {
            View view = (MaterialButton) item;
            view.setEnabled(true);
            view.setAlpha(1.0F);
        }
        int page = this.currentPage;
        int lastIndex = document.pageCount - 1;
        // The page is clamped into 0..pageCount-1 before edits are counted. The lastIndex guard
        // keeps the upper bound at 0 when pageCount is 0, so the bounds never cross.
        int editCount = document.editCount(RangesKt.coerceIn(page, 0, lastIndex < 0 ? 0 : lastIndex));
        boolean hasAnyEdits;
        // Edits on any page or on the whole document count here, not just edits on the current
        // page.
        if (document.manualPageRotations.isEmpty() && document.lockedZeroRotationPages.isEmpty()) {
            hasAnyEdits = false;
        } else {
            hasAnyEdits = true;
        }
        // When the current page has edits, the reset button is highlighted and its label carries
        // the count.
        if (editCount != 0) {
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding2.button43.setEnabled(true);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.button43.setAlpha(1.0F);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String label = getString(2131624052, Integer.valueOf(editCount));
            binding4.button43.setText(label);
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList background = ColorStateList.valueOf(Color.parseColor("#EFF6FF"));
            binding5.button43.setBackgroundTintList(background);
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            int textColor = Color.parseColor("#2563EB");
            binding6.button43.setTextColor(textColor);
            ScreenViews binding7 = this.binding;
            if (binding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding7.button43.setStrokeWidth(strokeWidth);
            ScreenViews binding8 = this.binding;
            if (binding8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList stroke = ColorStateList.valueOf(Color.parseColor("#BFDBFE"));
            binding8.button43.setStrokeColor(stroke);
        } else {
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // When the current page has no edits, the button stays usable only if the document has
            // edits elsewhere. It is shown at 0.85 in that case, and at 0.45 when there are no
            // edits at all.
            binding2.button43.setEnabled(hasAnyEdits);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            float alpha = hasAnyEdits ? 0.85F : dimmedAlpha;
            binding3.button43.setAlpha(alpha);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.button43.setText(getString(2131624051));
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding5.button43.setBackgroundTintList(ColorStateList.valueOf(idleTint));
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding6.button43.setTextColor(Color.parseColor("#64748B"));
            ScreenViews binding7 = this.binding;
            if (binding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding7.button43.setStrokeWidth(0);
        }
    }

    /**
     * Tells whether the page counts under the current filter, switch and page range.
     */
    public final boolean shouldPrintPage(int page) {
        PdfMeta document = this.document;
        boolean included = true;
        // A missing document or a single-page document counts every page as included.
        if (document == null) {
            return true;
        }
        if (document.pageCount <= 1) {
            return true;
        }
        // With the ORIGINAL filter and the enhance switch off, every page is included, whatever
        // the page range says.
        if (this.filterMode == ScanFilterMode.ORIGINAL) {
            ScreenViews binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (!binding.switch4.isChecked()) {
                return true;
            }
        }
        // Otherwise a page is dropped only when a page range other than ALL_PAGES is set and the
        // page is not in selectedPages.
        if (this.pageSelection != PageRange2.ALL_PAGES) {
            if (!this.selectedPages.contains(page)) {
                included = false;
            }
        }
        return included;
    }

    /**
     * Refreshes page navigation, swipe limits and the print and selection summaries.
     */
    public final void updatePageIndicator() {
        PdfMeta document = this.document;
        // The edit buttons are refreshed first, also when there is no document, so they never keep
        // the state of a closed document.
        updateEditButtons();
        if (document == null) {
            ScreenViews binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String indicator = getString(2131624360);
            binding.label6.setText(indicator);
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding2.button29.setEnabled(false);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.button16.setEnabled(false);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.button17.setEnabled(false);
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String summary = getString(2131624370);
            binding5.label7.setText(summary);
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String selection = getString(2131624036);
            binding6.button32.setText(selection);
            return;
        }
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        int pageCount = document.pageCount;
        // currentPage is zero-based and the indicator is one-based. Page 0 of 5 reads as 1 of 5.
        String indicator = getString(2131624361, this.currentPage + 1, pageCount);
        binding.label6.setText(indicator);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding2.button29.setEnabled(this.currentPage > 0);
        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The next and previous buttons and the pager swipe limits use the same bounds, so swiping
        // and tapping stop at the same pages.
        binding3.button16.setEnabled(this.currentPage < pageCount - 1);
        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding4.previewView.setCanSwipePrev(this.currentPage > 0);
        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding5.previewView.setCanSwipeNext(this.currentPage < pageCount - 1);
        ScreenViews binding6 = this.binding;
        if (binding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding6.button17.setEnabled(true);
        // The page summary is refreshed before the print request is built from the current
        // settings.
        updatePageSummary();
        ParseResult request = buildPrintRequest();
        String summary = describeSelection(request, pageCount);
        ScreenViews binding7 = this.binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean hasSelection = request.valid;
        // The copy count is added only when the request has a selection and more than one copy is
        // set.
        if (hasSelection) {
            int copyCount = this.copies;
            if (copyCount > 1) {
                summary = getString(2131624372, summary, Integer.valueOf(copyCount));
            }
        }
        binding7.label7.setText(summary);
        ScreenViews binding8 = this.binding;
        if (binding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String selection;
        if (hasSelection) {
            int copyCount = this.copies;
            List pages = request.pageIndices;
            selection = copyCount > 1
                    ? getString(2131624038, Integer.valueOf(pages.size()), Integer.valueOf(this.copies))
                    : getString(2131624039, Integer.valueOf(pages.size()));
        } else {
            selection = getString(2131624037);
        }
        binding8.button32.setText(selection);
    }

    /**
     * This is true only while the activity is neither finishing nor destroyed.
     */
    public final boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Updates the paper source and output bin buttons.
     */
    public final void updateSourceAndTray() {
        PaperSourceItem fw = findPreferredTray();
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String summary = (fw.option == ScaleMode.BYPASS_MANUAL)
                ? getString(2131624064)
                : fw.option.describe(null);
        binding.button56.setText(summary);
        boolean isAuto = (this.paperSource == ScaleMode.AUTO);
        ScaleMode paperSource = this.paperSource;
        // The detected button counts as chosen only when the chosen source equals the detected
        // one. For CUSTOM_IPP_SOURCE, the raw IPP keyword must also match.
        boolean equals = paperSource == fw.option;
        if (equals && paperSource == ScaleMode.CUSTOM_IPP_SOURCE) {
            String rawMediaSource = this.rawMediaSource;
            equals = Intrinsics.areEqual(fw.rawIppKeyword, rawMediaSource);
        }
        // Custom is shown only when the choice is neither AUTO nor the detected source, so at most
        // one of the three buttons is highlighted.
        boolean isCustom = (!isAuto && !equals);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding2.button55, isAuto);
        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding3.button56, equals);
        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding4.button57, isCustom);
        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String source = isCustom
                ? getString(2131624066, this.paperSource.describe(this.rawMediaSource))
                : getString(2131624065);
        binding5.button57.setText(source);
        // Trim the bin names, drop empty/auto/default ones and keep the first of each case-insensitive name
        Object configured = this.binOptions;
        // For example, [" Top ", "top", "", "Auto", "Rear"] becomes ["Top", "Rear"], and the first
        // spelling of a duplicate is kept.
        ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) configured, 10));
        Iterator iterator = ((Iterable) configured).iterator();
        while (iterator.hasNext()) {
            trimmed.add(StringsKt.trim((String) iterator.next()).toString());
        }
        ArrayList named = new ArrayList();
        for (Object item : trimmed) {
            String name = (String) item;
            if (name.length() > 0 && !name.equalsIgnoreCase("auto") && !name.equalsIgnoreCase("default")) {
                named.add(item);
            }
        }
        HashSet seen = new HashSet();
        ArrayList distinct = new ArrayList();
        for (Object item : named) {
            // Locale.ROOT keeps case folding the same in every device locale, so duplicate
            // detection does not depend on the user's language.
            String key = ((String) item).toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                distinct.add(item);
            }
        }
        List options = distinct;
        ScreenViews binding6 = this.binding;
        if (binding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // A visibility of 0 is View.VISIBLE, so this is true only while the advanced panel is
        // shown.
        boolean isExpanded = binding6.layout1.getVisibility() == 0;
        // The bin row shows when there are at least two real bins, when the advanced panel is
        // open, or when a non-default bin is chosen. The last case keeps a chosen bin visible even
        // if the list shrinks.
        boolean allowBinRow = options.size() >= 2 || isExpanded || this.outputBin != MediaSizeMode.AUTO_DEFAULT;
        ScreenViews binding7 = this.binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding7.layout3.setVisibility(allowBinRow ? View.VISIBLE : View.GONE);
        boolean binAuto = (this.outputBin == MediaSizeMode.AUTO_DEFAULT);
        boolean binFaceUp = (this.outputBin == MediaSizeMode.FACE_UP_REAR);
        // Custom covers every bin mode other than AUTO_DEFAULT and FACE_UP_REAR, so exactly one of
        // the three buttons is highlighted.
        boolean binCustom = (!binAuto && !binFaceUp);
        ScreenViews binding8 = this.binding;
        if (binding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding8.button18, binAuto);
        ScreenViews binding9 = this.binding;
        if (binding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding9.button19, binFaceUp);
        ScreenViews binding10 = this.binding;
        if (binding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding10.button20, binCustom);
        ScreenViews binding11 = this.binding;
        if (binding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String output;
        if (binCustom) {
            MediaSizeMode mode = this.outputBin;
            String rawBin = this.rawOutputBin;
            // Labels use the Chinese variants whenever the default locale's language is "zh".
            boolean chinese = Intrinsics.areEqual(Locale.getDefault().getLanguage(), "zh");
            // The raw IPP bin name is shown only for CUSTOM_IPP_BIN with a non-blank raw value.
            // Any other case falls back to the mode's own label.
            output = getString(2131624020,
                    mode == MediaSizeMode.CUSTOM_IPP_BIN && rawBin != null && !StringsKt.isBlank(rawBin)
                            ? PrinterOptionUtils.describeOutputBin(rawBin, chinese)
                            : chinese ? mode.chineseLabel : mode.defaultLabel);
        } else {
            output = getString(2131624019);
        }
        binding11.button20.setText(output);
    }

    /**
     * Launches the share task. A call with the flag set is ignored once a document
     * version has been assigned.
     */
    public final void reloadPreview(boolean preparePreviewForManualAccess) {
        // A call with the flag set only goes ahead while documentVersion is still 0. In this class
        // the version only grows, once per image import, so after the first import such calls
        // return without launching anything.
        if (preparePreviewForManualAccess && this.documentVersion != 0L) {
            return;
        }
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SharePdfFileTask(preparePreviewForManualAccess, this, null));
    }

    /**
     * Highlights the button that matches autoFit.
     */
    public final void updateFiltersUi() {
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The two buttons take opposite states, so exactly one of them is highlighted.
        applySelectionStyle(binding.button31, this.autoFit);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding2.button30, !this.autoFit);
    }

    /**
     * Cancels running work, resets the caches and starts importing the selected
     * images as one document.
     */
    public final void onImagesSelected(List<? extends Uri> imageUris) {
        // An empty selection returns before anything is cancelled or cleared, so the current
        // document and its jobs stay as they are.
        if (imageUris.isEmpty()) {
            return;
        }
        AlertDialog progressDialog2 = this.progressDialog;
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
        this.progressDialog = null;
        Job coroutineJob = this.importJob;
        if (coroutineJob != null) {
            coroutineJob.cancel((CancellationException) null);
        }
        Job coroutineJob2 = this.installCrashDiagnostics;
        if (coroutineJob2 != null) {
            coroutineJob2.cancel((CancellationException) null);
        }
        Job coroutineJob3 = this.previewJob;
        if (coroutineJob3 != null) {
            coroutineJob3.cancel((CancellationException) null);
        }
        Job coroutineJob4 = this.statusJob;
        if (coroutineJob4 != null) {
            coroutineJob4.cancel((CancellationException) null);
        }
        Job coroutineJob5 = this.prefetchJob;
        if (coroutineJob5 != null) {
            coroutineJob5.cancel((CancellationException) null);
        }
        Job coroutineJob6 = this.backgroundJob;
        if (coroutineJob6 != null) {
            coroutineJob6.cancel((CancellationException) null);
        }
        Job coroutineJob7 = this.renderJob;
        if (coroutineJob7 != null) {
            coroutineJob7.cancel((CancellationException) null);
        }
        Job coroutineJob8 = this.pendingJob;
        if (coroutineJob8 != null) {
            coroutineJob8.cancel((CancellationException) null);
        }
        // The jobs are cancelled before the caches are cleared. This keeps a job from the previous
        // document from filling the caches that were just emptied.
        this.bitmapCache.clear();
        ImageCache.clear();
        DocumentEnhancer.reset();
        FontHelper.clearSizedCache();
        updateStatusBanner(null);
        showBanner(null, false, 0L);
        // The page filter goes back to ALL whenever it is something else, so a parity or custom
        // choice from the old document is not carried over.
        if (this.pageFilter != PageSelection.ALL) {
            setPageParity(PageSelection.ALL);
        }
        // Only the first image names the document, and a blank cleaned name falls back to a fixed
        // string.
        String rawName = resolveDisplayName((Uri) CollectionsKt.first(imageUris), null);
        String displayName = StringsKt.substringBeforeLast(rawName, '.', rawName);
        if (StringsKt.isBlank(displayName)) {
            displayName = getString(2131623974);
            Intrinsics.checkNotNullExpressionValue(displayName, "getString(...)");
        }
        String message = getString(2131624358, displayName, Integer.valueOf(imageUris.size()));
        // Each import takes the next version number. The first import gets 1, so documentVersion
        // stays 0 only until an import starts.
        long queuedDocumentVersion = this.documentVersion + 1L;
        this.documentVersion = queuedDocumentVersion;
        // The URI is built from the version number, so each image import gets a distinct
        // documentUri, such as version 3 ending in "/3".
        this.documentUri = Uri.parse(
                "hawkeye://multi-images/" + queuedDocumentVersion
        );
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // Progress text starts at image 1 of the total, for example 1 of 4 for four images.
        String string = getString(2131624535, 1, imageUris.size());
        binding.label9.setText(string);
        this.importJob = BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new ConvertAndShowJob(
                        queuedDocumentVersion,
                        this,
                        null,
                        message,
                        imageUris
                )
        );
    }

    /**
     * Highlights the button of the current page filter.
     */
    public final void updatePageFilterButtons() {
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // Each button compares against a different constant, so at most one is highlighted.
        applySelectionStyle(binding.button33, this.pageFilter == PageSelection.ALL);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding2.button34, this.pageFilter == PageSelection.CURRENT);

        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding3.button37, this.pageFilter == PageSelection.ODD);

        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding4.button36, this.pageFilter == PageSelection.EVEN);

        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }

        applySelectionStyle(binding5.button35, this.pageFilter == PageSelection.CUSTOM);
    }

    /**
     * Returns a localized short label for the given filter mode.
     */
    public final String getFitModeLabel(ScanFilterMode fitMode) {
        // The label is picked by ordinal, so reordering the ScanFilterMode constants changes the
        // labels. Any ordinal past 7 throws.
        switch (fitMode.ordinal()) {
            case 0: {
                String string = getString(2131624178);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            case 1: {
                String string2 = getString(2131624175);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                return string2;
            }
            case 2: {
                String string3 = getString(2131624207);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                return string3;
            }
            case 3: {
                String string4 = getString(2131624192);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                return string4;
            }
            case 4: {
                String string5 = getString(2131624176);
                Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                return string5;
            }
            case 5: {
                String string6 = getString(2131624174);
                Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                return string6;
            }
            case 6: {
                String string7 = getString(2131624191);
                Intrinsics.checkNotNullExpressionValue(string7, "getString(...)");
                return string7;
            }
            case 7: {
                String string8 = getString(2131624206);
                Intrinsics.checkNotNullExpressionValue(string8, "getString(...)");
                return string8;
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Takes the pending entries of DocumentEnhancer and, unless the screen is busy or
     * such a task is still active, starts a background task for them.
     */
    public final void startRendering(PdfMeta meta) {
        // The pending map is taken out of DocumentEnhancer before the busy and active-task checks.
        // Entries taken while the screen is busy, or while statusJob is still running, are not
        // handed to any task here.
        Object cache = DocumentEnhancer.sentinel;
        // The sentinel is reset only when it held entries, so an empty map is never swapped for a
        // fresh empty one.
        if (!((Map) cache).isEmpty()) {
            DocumentEnhancer.sentinel = MapsKt.emptyMap();
        }
        // Nothing is launched when the map is empty, so an empty map never starts a task.
        if (!((Map) cache).isEmpty() && !this.busy) {
            Job coroutineJob = this.statusJob;
            if (coroutineJob == null || !coroutineJob.isActive()) {
                // The document version is captured at launch so the task can be matched against
                // the document that was current when it started.
                long asyncRefreshVersion = this.documentVersion;
                String missingFonts = FontHelper.formatMissingFonts((Map) cache);
                this.statusJob = BuildersKt.launch(
                        LifecycleOwnerKt.getLifecycleScope(this),
                        EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new BatchConvertTask(this, missingFonts, (Map) cache, asyncRefreshVersion, meta, null)
                );
            }
        }
    }

    /**
     * Builds and shows a fullscreen preview dialog for the current page. Without a document it
     * only shows a toast. Per-page bitmaps, packed pages and jobs are tracked in maps that belong
     * to this dialog.
     */
    public final void showPreview() {
        PdfMeta document = this.document;
        if (document == null) {
            Toast.makeText(this, getString(2131624595), 0).show();
            return;
        }
        PreviewSession session = previewController;
        // Opening is a no-op while a preview dialog is showing. previewSession is set at the end
        // of this method, which makes this check work.
        if (session != null && session.isShowing()) {
            return;
        }
        int requestedPage = currentPage;
        int pageCount = document.pageCount;
        int lastIndex = pageCount - 1;
        // Clamps the page into 0..pageCount-1, with an upper bound of 0 when the document has no
        // pages. For example, currentPage 7 on a 5-page document gives 4.
        int pageIndex = RangesKt.coerceIn(requestedPage, 0, lastIndex < 0 ? 0 : lastIndex);
        int rotation = progressPercent();
        boolean autoCrop = binding.switch4.isChecked();
        boolean enhance = binding.switch2.isChecked();
        PrintDpi dpi = this.resolution;
        int dpiOrdinal = dpi.ordinal();
        String dpiLabel;
        // Labels follow PrintDpi by ordinal: 0, 1 and 2 are handled. Any other ordinal throws, so
        // a new PrintDpi constant needs its own branch here.
        if (dpiOrdinal != 0) {
            if (dpiOrdinal != 1) {
                if (dpiOrdinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                dpiLabel = "1200\u00d71200 DPI";
            } else {
                dpiLabel = "1200 DPI (HQ1200)";
            }
        } else {
            dpiLabel = "600 DPI";
        }
        boolean showOutput = showPrintOutput;
        ScanFilterMode mode = this.filterMode;
        // All four activity jobs are cancelled before the dialog starts its own rendering.
        // previewJob is reassigned at the end of this method.
        Job pendingRender = renderJob;
        if (pendingRender != null) {
            pendingRender.cancel((CancellationException) null);
        }
        Job pendingLoad = loadJob;
        if (pendingLoad != null) {
            pendingLoad.cancel((CancellationException) null);
        }
        Job pendingConversion = conversionJob;
        if (pendingConversion != null) {
            pendingConversion.cancel((CancellationException) null);
        }
        Job pendingPreview = previewJob;
        if (pendingPreview != null) {
            pendingPreview.cancel((CancellationException) null);
        }
        int pageRotation = thresholdFor(pageIndex, rotation);
        boolean pageAutoCrop = isPrintable(pageIndex, autoCrop);
        boolean pageEnhance = isHalftoneEnabled(pageIndex, enhance);
        ScanFilterMode pageMode = effectiveFilter(pageIndex, mode);
        // Every setting that changes the rendered image is part of the key, so changing any of
        // them misses the cache instead of reusing a stale bitmap. The key uses the page-resolved
        // settings. The packed-page lookup and PrintJobConfig below use the global rotation, auto
        // crop, enhance and mode instead.
        String cacheKey = buildRenderKey(this, document.uri, pageIndex, pageRotation, pageAutoCrop, pageEnhance, showOutput, pageMode, dpi, null, 768);
        Bitmap bitmap = bitmapCache.get(cacheKey);
        // A recycled bitmap cannot be drawn, so a recycled cache entry is treated as a miss.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = null;
        }
        int fromCache;
        // Only a real bitmapCache hit counts. The previewBitmap fallback and the white placeholder
        // leave fromCache at 0, which makes the code after show() request a render.
        if (bitmap != null) {
            fromCache = 1;
        } else {
            fromCache = 0;
        }
        if (bitmap == null) {
            // On a cache miss the last previewBitmap is shown while the real render runs.
            bitmap = previewBitmap;
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = null;
            }
            if (bitmap == null) {
                // Blank white placeholder page until a render is available
                bitmap = Bitmap.createBitmap(600, 848, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(-1);
            }
        }
        // Looked up with the global settings rather than the page-resolved ones used for the cache
        // key.
        Packed1BitPage packedPage = findRenderedPage(this, mode, dpi, rotation, autoCrop, enhance, document.uri, pageIndex, showOutput);
        ScanFilterMode original = ScanFilterMode.ORIGINAL;
        int needsProcessing;
        // Processing is needed whenever the filter is not ORIGINAL or auto crop is on. Only then,
        // and only for more than one page, are the apply-to-all actions created.
        if (mode == original && !autoCrop) {
            needsProcessing = 0;
        } else {
            needsProcessing = 1;
        }
        String warning = warningText;
        boolean nonSmartMode;
        // True for every mode except SMART_OPTIMIZE.
        if (mode != ScanFilterMode.SMART_OPTIMIZE) {
            nonSmartMode = true;
        } else {
            nonSmartMode = false;
        }
        String modeLabel;
        if (mode != original) {
            modeLabel = getFitModeLabel(mode);
        } else {
            modeLabel = getString(2131624175);
        }
        // Both actions are null together or non-null together. The all-pages button below is built
        // only when both exist.
        MainActivityCallback allPagesAction = pageCount > 1 && needsProcessing != 0 ? new MainActivityCallback(this, 1) : null;
        MainActivityCallback allPagesApplyAction;
        if (pageCount > 1 && needsProcessing != 0) {
            allPagesApplyAction = new MainActivityCallback(this, 2);
        } else {
            allPagesApplyAction = null;
        }
        PrintStageMapper stageMapper = new PrintStageMapper(this, rotation, 2);
        MainActivityCallback primaryAction = new MainActivityCallback(this, 3);
        PrinterUiAction uiAction = new PrinterUiAction(1, this);
        ActivityAction renderCallback = new ActivityAction(this, 0);
        app.preview.PrintJobConfig jobConfig = new app.preview.PrintJobConfig(this, document, mode, autoCrop, enhance, rotation, pageIndex, dpi);
        MainActivityCallback refreshAction = new MainActivityCallback(this, 4);
        MainActivityCallback toggleAction = new MainActivityCallback(this, 5);
        ActivityAction cleanupCallback = new ActivityAction(this, 1);
        String docTitle = document.displayName;
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Feature 1 is Window.FEATURE_NO_TITLE. Android requires window features before
        // setContentView, which is called further down.
        dialog.requestWindowFeature(1);
        // These Ref cells are shared mutable holders. Every listener, callback and the session get
        // the same instances, so a page change made by one is seen by all. The count is raised to
        // at least 1, so an empty document shows page 1 of 1, with both nav buttons disabled.
        Ref.IntRef pageCountRef = new Ref.IntRef();
        if (pageCount < 1) {
            pageCount = 1;
        }
        pageCountRef.element = pageCount;
        Ref.IntRef pageRef = new Ref.IntRef();
        int lastPageIndex = pageCount - 1;
        // pageIndex is already in range. Clamping again against the adjusted count keeps pageRef
        // valid when the document reports zero pages.
        int startPage = pageRef.element = RangesKt.coerceIn(pageIndex, 0, lastPageIndex < 0 ? 0 : lastPageIndex);
        Ref.IntRef shownPageRef = new Ref.IntRef();
        shownPageRef.element = startPage;
        // Two separate cells both start at showOutput. All listeners receive both, so they can
        // differ while the dialog is open.
        Ref.BooleanRef outputRef = new Ref.BooleanRef();
        outputRef.element = showOutput;
        Ref.BooleanRef shownOutputRef = new Ref.BooleanRef();
        shownOutputRef.element = showOutput;
        // bitmapsByPage and packedByPage are keyed by PageUtils.pageKey(page, output), so one page
        // has separate entries for output and source. All these maps live only as long as this
        // dialog and are handed to DismissCleanup.
        LinkedHashMap bitmapsByPage = new LinkedHashMap<>();
        LinkedHashMap packedByPage = new LinkedHashMap<>();
        HashMap jobsByPage = new HashMap<>();
        HashMap keysByPage = new HashMap<>();
        HashMap sizesByPage = new HashMap<>();
        HashMap boundsByPage = new HashMap<>();
        HashMap statesByPage = new HashMap<>();
        Ref.LongRef progressState = new Ref.LongRef();
        Ref.ObjectRef renderJobRef = new Ref.ObjectRef();
        Ref.ObjectRef rootRef = new Ref.ObjectRef();
        // The per-page map is seeded only with a real cache hit, never with the fallback or
        // placeholder bitmap.
        if (fromCache != 0) {
            bitmapsByPage.put(PageUtils.pageKey(pageRef.element, shownOutputRef.element), bitmap);
        }
        if (packedPage != null) {
            packedByPage.put(PageUtils.pageKey(pageRef.element, shownOutputRef.element), packedPage);
        }
        float density = getResources().getDisplayMetrics().density;
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // Layout width is floored at 320 dp. For example, at density 2.0 a 600 px screen counts as
        // 640 px, so buttons capped at 30 percent get at most 192 px.
        int minWidth = MathKt.roundToInt(320.0F * density);
        int screenWidth = widthPixels >= minWidth ? widthPixels : minWidth;
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Uses the system status bar height, or 28 dp when the resource is missing. The same value
        // goes into the header top padding and into InsetsPaddingListener.
        int statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : MathKt.roundToInt(28.0F * density);
        LinearLayout root = new LinearLayout(this);
        // Orientation 1 is vertical and 0 is horizontal. Gravity 16 centers vertically and 17
        // centers fully. Layout sizes -1 and -2 mean match parent and wrap content.
        root.setOrientation(1);
        root.setBackgroundColor(Color.parseColor("#0F172A"));
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        rootRef.element = root;
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(1);
        float padding = 12.0F * density;
        int paddingStart = MathKt.roundToInt(padding);
        float gap = 8.0F * density;
        header.setPadding(paddingStart, MathKt.roundToInt(gap) + statusBarHeight, MathKt.roundToInt(padding), MathKt.roundToInt(gap));
        header.setBackgroundColor(Color.parseColor("#1E293B"));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(0);
        titleRow.setGravity(16);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(1);
        ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        titleParams.setMarginEnd(MathKt.roundToInt(gap));
        titleColumn.setLayoutParams(titleParams);
        TextView titleView = new TextView(this);
        titleView.setText(getString(2131624410, docTitle, Integer.valueOf(pageRef.element + 1), Integer.valueOf(pageCountRef.element)));
        titleView.setTextColor(-1);
        titleView.setTextSize(14.0F);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        titleView.setTypeface(typeface);
        titleView.setMaxLines(1);
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        TextView subtitleView = new TextView(this);
        subtitleView.setText(PageUtils.buildSubtitle(shownOutputRef, this, dpiLabel, stageMapper, pageRef, rotation));
        subtitleView.setTextColor(Color.parseColor("#94A3B8"));
        subtitleView.setTextSize(11.0F);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(at);
        titleColumn.addView(titleView);
        titleColumn.addView(subtitleView);
        TextView warningView = new TextView(this);
        warningView.setTextSize(12.0F);
        warningView.setTypeface(typeface);
        warningView.setTextColor(-1);
        warningView.setBackgroundColor(Color.parseColor("#D97706"));
        int warningPadding = MathKt.roundToInt(padding);
        float smallGap = 6.0F * density;
        warningView.setPadding(warningPadding, MathKt.roundToInt(smallGap), MathKt.roundToInt(padding), MathKt.roundToInt(smallGap));
        warningView.setGravity(16);
        // The banner is shown only for a non-null, non-blank warning. Visibility 0 is visible and
        // 8 is gone.
        warningView.setVisibility(warning != null && !StringsKt.isBlank(warning) ? 0 : 8);
        warningView.setText(warning == null ? "" : warning);
        ZoomablePreviewView previewView = new ZoomablePreviewView(this, null, 6);
        previewView.setInteractiveZoomEnabled(true);
        // Zero height with weight 1 lets the preview take all the space left between header,
        // warning and footer.
        previewView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        previewView.h(bitmap, 0, packedPage);
        MaterialButton closeButton = new MaterialButton(this, null);
        closeButton.setText(getString(2131624001));
        closeButton.setTextSize(11.5F);
        PageUtils.applyButtonPadding(density, closeButton, 12.0F);
        float screenWidthF = screenWidth;
        float maxButtonWidth = 0.3F * screenWidthF;
        closeButton.setMaxWidth(MathKt.roundToInt(maxButtonWidth));
        closeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#475569")));
        closeButton.setTextColor(-1);
        float smallButtonHeight;
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(-2, MathKt.roundToInt(smallButtonHeight = 32.0F * density)));
        // Closing dismisses the dialog, which runs the dismiss listener set below.
        closeButton.setOnClickListener(new DismissClickListener(dialog, 1));
        titleRow.addView(titleColumn);
        titleRow.addView(closeButton);
        LinearLayout toolRow = new LinearLayout(this);
        toolRow.setOrientation(0);
        toolRow.setGravity(16);
        LinearLayout.LayoutParams toolRowParams = new LinearLayout.LayoutParams(-1, -2);
        toolRowParams.topMargin = MathKt.roundToInt(gap);
        toolRow.setLayoutParams(toolRowParams);
        MaterialButton toggleButton = new MaterialButton(this, null);
        toggleButton.setText(getString(shownOutputRef.element ? 2131624034 : 2131624033));
        toggleButton.setTextSize(12.0F);
        PageUtils.applyButtonPadding(density, toggleButton, 10.0F);
        toggleButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2563EB")));
        toggleButton.setTextColor(-1);
        float toolButtonHeight;
        ViewGroup.MarginLayoutParams toggleParams = new LinearLayout.LayoutParams(0, MathKt.roundToInt(toolButtonHeight = 34.0F * density), 1.25F);
        toggleParams.setMarginEnd(MathKt.roundToInt(gap));
        toggleButton.setLayoutParams(toggleParams);
        MaterialButton resetZoomButton = new MaterialButton(this, null);
        resetZoomButton.setText(getString(2131624401));
        resetZoomButton.setTextSize(12.0F);
        PageUtils.applyButtonPadding(density, resetZoomButton, 10.0F);
        resetZoomButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#334155")));
        resetZoomButton.setTextColor(Color.parseColor("#E2E8F0"));
        resetZoomButton.setLayoutParams(new LinearLayout.LayoutParams(0, MathKt.roundToInt(toolButtonHeight), 1.0F));
        resetZoomButton.setOnClickListener(new ViewActionListener(4, previewView));
        toolRow.addView(toggleButton);
        toolRow.addView(resetZoomButton);
        header.addView(titleRow);
        header.addView(toolRow);
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(1);
        footer.setPadding(MathKt.roundToInt(padding), MathKt.roundToInt(gap), MathKt.roundToInt(padding), MathKt.roundToInt(10.0F * density));
        footer.setBackgroundColor(Color.parseColor("#1E293B"));
        // The first matching state wins. Enabled buttons get the first color, and the empty state
        // set matches everything else, so it must stay last.
        ColorStateList navTint = new ColorStateList(new int[][]{{android.R.attr.state_enabled}, new int[0]},
                new int[]{Color.parseColor("#2563EB"), Color.parseColor("#263348")});
        ColorStateList navTextColor = new ColorStateList(new int[][]{{android.R.attr.state_enabled}, new int[0]},
                new int[]{-1, Color.parseColor("#64748B")});
        MaterialButton prevButton = new MaterialButton(this, null);
        prevButton.setText(getString(2131624030));
        prevButton.setTextSize(12.0F);
        PageUtils.applyButtonPadding(density, prevButton, 12.0F);
        prevButton.setMaxWidth(MathKt.roundToInt(maxButtonWidth));
        prevButton.setBackgroundTintList(navTint);
        prevButton.setTextColor(navTextColor);
        float navButtonHeight;
        prevButton.setLayoutParams(new LinearLayout.LayoutParams(-2, MathKt.roundToInt(navButtonHeight = 36.0F * density)));
        // Previous is disabled on the first page and next on the last. A single page disables
        // both.
        prevButton.setEnabled(pageRef.element > 0);
        TextView pageLabel = new TextView(this);
        Object[] pageArgs = new Object[2];
        pageArgs[0] = pageRef.element + 1;
        pageArgs[1] = pageCountRef.element;
        pageLabel.setText(getString(2131624405, pageArgs));
        pageLabel.setTextColor(Color.parseColor("#E2E8F0"));
        pageLabel.setTextSize(12.5F);
        pageLabel.setTypeface(typeface);
        pageLabel.setGravity(17);
        pageLabel.setMaxLines(2);
        pageLabel.setEllipsize(at);
        ViewGroup.MarginLayoutParams pageLabelParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        pageLabelParams.setMarginStart(MathKt.roundToInt(gap));
        pageLabelParams.setMarginEnd(MathKt.roundToInt(gap));
        pageLabel.setLayoutParams(pageLabelParams);
        MaterialButton nextButton = new MaterialButton(this, null);
        nextButton.setText(getString(2131624014));
        nextButton.setTextSize(12.0F);
        PageUtils.applyButtonPadding(density, nextButton, 12.0F);
        nextButton.setMaxWidth(MathKt.roundToInt(maxButtonWidth));
        nextButton.setBackgroundTintList(navTint);
        nextButton.setTextColor(navTextColor);
        nextButton.setLayoutParams(new LinearLayout.LayoutParams(-2, MathKt.roundToInt(navButtonHeight)));
        nextButton.setEnabled(pageRef.element < pageCountRef.element - 1);
        MaterialButton allPagesButton;
        if (pageCountRef.element > 1 && allPagesAction != null && allPagesApplyAction != null) {
            allPagesButton = new MaterialButton(this, null);
            allPagesButton.setTextSize(11.5F);
            PageUtils.applyButtonPadding(density, allPagesButton, 10.0F);
        } else {
            allPagesButton = null;
        }
        MaterialButton actionButton = new MaterialButton(this, null);
        actionButton.setTextSize(11.5F);
        PageUtils.applyButtonPadding(density, actionButton, 12.0F);
        PageUtils.configureActionButton(actionButton, primaryAction, pageRef, this);
        // allPagesButton and allPagesAction may be null here.
        PageUtils.configureFilterButton(allPagesButton, allPagesAction, pageRef, modeLabel, this);
        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(0);
        // The row is centered when only the action button is present.
        actionRow.setGravity(allPagesButton == null ? 17 : 16);
        LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(-1, -2);
        actionRowParams.bottomMargin = MathKt.roundToInt(gap);
        actionRow.setLayoutParams(actionRowParams);
        if (allPagesButton != null) {
            // With two buttons the action button is capped at 36 percent of the width, and the
            // all-pages button takes the rest through its weight.
            actionButton.setMaxWidth(MathKt.roundToInt(screenWidthF * 0.36F));
            ViewGroup.MarginLayoutParams actionParams = new LinearLayout.LayoutParams(-2, MathKt.roundToInt(toolButtonHeight));
            actionParams.setMarginEnd(MathKt.roundToInt(gap));
            actionButton.setLayoutParams(actionParams);
            allPagesButton.setLayoutParams(new LinearLayout.LayoutParams(0, MathKt.roundToInt(toolButtonHeight), 1.0F));
            actionRow.addView(actionButton);
            actionRow.addView(allPagesButton);
        } else {
            actionButton.setLayoutParams(new LinearLayout.LayoutParams(-2, MathKt.roundToInt(smallButtonHeight)));
            actionRow.addView(actionButton);
        }
        footer.addView(actionRow);
        LinearLayout navRow = new LinearLayout(this);
        navRow.setOrientation(0);
        navRow.setGravity(16);
        navRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        navRow.addView(prevButton);
        navRow.addView(pageLabel);
        navRow.addView(nextButton);
        footer.addView(navRow);
        // Each listener gets the same shared Ref cells, maps, views and dialog. Replacing one of
        // these objects in only one place would split the dialog state.
        actionButton.setOnClickListener(new ActionClickListener(rotation, stageMapper, uiAction, primaryAction, allPagesAction, renderCallback, jobConfig, dialog, root, titleView,
                subtitleView, pageLabel, actionButton, toggleButton, prevButton, nextButton, allPagesButton, this,
                previewView, docTitle, dpiLabel, modeLabel, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, bitmapsByPage, packedByPage, shownOutputRef, outputRef, pageRef,
                pageCountRef, shownPageRef, progressState, renderJobRef, rootRef, nonSmartMode));
        actionButton.setOnLongClickListener(new ActionLongClickListener(rotation, stageMapper, uiAction, primaryAction, allPagesAction, renderCallback, jobConfig, dialog, root, titleView, subtitleView, pageLabel,
                actionButton, toggleButton, prevButton, nextButton, allPagesButton, this, previewView, docTitle, dpiLabel, modeLabel, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage,
                bitmapsByPage, packedByPage, shownOutputRef, outputRef, pageRef, pageCountRef, shownPageRef, progressState, renderJobRef, rootRef, nonSmartMode));
        if (allPagesButton != null) {
            allPagesButton.setOnClickListener(new ActionClickListener(allPagesApplyAction, renderCallback, pageRef, allPagesButton, allPagesAction, modeLabel, this, bitmapsByPage, packedByPage, shownOutputRef, jobsByPage, keysByPage,
                    sizesByPage, boundsByPage, statesByPage, renderJobRef, rootRef, titleView, docTitle, pageCountRef, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation,
                    actionButton, primaryAction, dialog, shownPageRef, outputRef, previewView, nonSmartMode, root, progressState, jobConfig));
        }
        toggleButton.setOnClickListener(new PreviewToggleClickListener(renderCallback, shownOutputRef, toggleAction, pageRef, bitmapsByPage, packedByPage, shownPageRef, outputRef, previewView, titleView, this, docTitle, pageCountRef, subtitleView,
                toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation,
                actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef,
                root, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef,
                dialog, progressState, jobConfig, refreshAction));
        // The last argument is 0 for the previous button and 1 for the next button. The swipe
        // actions below use the same values.
        prevButton.setOnClickListener(new PageStepClickListener(pageRef, previewView, pageCountRef, this, renderCallback, refreshAction,
                shownOutputRef, bitmapsByPage, packedByPage, shownPageRef, outputRef, titleView, docTitle, subtitleView, toggleButton,
                pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef, root, jobsByPage,
                keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef, dialog, progressState, jobConfig, 0));
        nextButton.setOnClickListener(new PageStepClickListener(pageRef, previewView, pageCountRef, this, renderCallback, refreshAction, shownOutputRef, bitmapsByPage, packedByPage, shownPageRef, outputRef, titleView,
                docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef,
                root, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef, dialog, progressState, jobConfig, 1));
        previewView.setOnSwipePrevPage(new PageSwipeAction(pageRef, previewView, pageCountRef, this, renderCallback, refreshAction, shownOutputRef, bitmapsByPage, packedByPage, shownPageRef, outputRef, titleView,
                docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction,
                allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef, root, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef, dialog, progressState, jobConfig, 0));
        previewView.setOnSwipeNextPage(new PageSwipeAction(pageRef, previewView, pageCountRef, this, renderCallback, refreshAction, shownOutputRef, bitmapsByPage, packedByPage, shownPageRef, outputRef, titleView,
                docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef,
                root, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef, dialog, progressState, jobConfig, 1));
        root.addView(header);
        root.addView(warningView);
        root.addView(previewView);
        root.addView(footer);
        InsetsPaddingListener insetsListener = new InsetsPaddingListener(statusBarHeight, header, footer, density, 0);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        // The dismiss listener is installed before show(), so every way of closing the dialog
        // passes through DismissCleanup.
        dialog.setOnDismissListener(new DismissCleanup(jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, bitmapsByPage, packedByPage, previewView, cleanupCallback, renderJobRef, rootRef));
        dialog.setContentView(root);
        // show() is attempted only while the activity is alive.
        if (!isFinishing() && !isDestroyed()) {
            try {
                dialog.show();
                // Insets are requested after show(), once the window is attached, so the insets
                // listener can adjust header and footer padding.
                ViewCompat.requestApplyInsets(root);
            } catch (Throwable ignored) {
                // The activity may be going away while the dialog is shown
            }
        }
        // Without a cache hit, controls are refreshed and the current page is rendered for this
        // dialog.
        if (fromCache == 0) {
            PageUtils.updatePageControls(pageRef, titleView, this, docTitle, pageCountRef, subtitleView, toggleButton, shownOutputRef, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction,
                    allPagesButton, allPagesAction, modeLabel, true);
            int page = pageRef.element;
            boolean output = shownOutputRef.element;
            PageUtils.requestPageRender(bitmapsByPage, packedByPage, jobsByPage, sizesByPage, keysByPage, statesByPage, boundsByPage, progressState, jobConfig, dialog, pageRef, shownOutputRef, page, output, false,
                    new ButtonUpdateAction(pageRef, page, shownOutputRef, output, titleView, this, docTitle, pageCountRef, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, stageMapper,
                    rotation, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, 2),
                    new PreviewRenderCallback(dialog, pageRef, page, shownOutputRef, output, shownPageRef, outputRef, previewView, pageCountRef, bitmapsByPage, titleView, this, docTitle, subtitleView, toggleButton,
                    pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, nonSmartMode, renderJobRef, root, jobsByPage, keysByPage,
                    sizesByPage, boundsByPage, statesByPage, rootRef, packedByPage, progressState, jobConfig, 3));
        } else {
            int width = bitmap.getWidth();
            // A cached bitmap at least 1900 px wide starts prefetching from the current page right
            // away.
            if (width >= 1900) {
                PageUtils.startPrefetch(shownOutputRef, nonSmartMode, renderJobRef, root, previewView, pageRef, pageCountRef, bitmapsByPage, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, rootRef, dialog, packedByPage,
                        progressState, jobConfig, pageRef.element);
            }
        }
        PreviewSession newSession;
        newSession = new PreviewSession(dialog, new PrinterUiAction(2, warningView),
                new PreviewDialogUpdater(rotation, stageMapper, primaryAction, allPagesAction, jobConfig, dialog, root,
                titleView, subtitleView, pageLabel, toggleButton, prevButton,
                nextButton, actionButton, allPagesButton, this, previewView, docTitle, dpiLabel,
                modeLabel, jobsByPage, sizesByPage, boundsByPage, statesByPage, keysByPage, bitmapsByPage, packedByPage, outputRef, shownOutputRef, pageCountRef, pageRef,
                shownPageRef, progressState, renderJobRef, rootRef, nonSmartMode),
                new PreviewResetTask(rotation, stageMapper, primaryAction, allPagesAction, jobConfig, dialog, root, titleView, subtitleView, pageLabel, toggleButton, prevButton,
                nextButton, actionButton, allPagesButton, this, previewView, docTitle, dpiLabel, modeLabel, jobsByPage, keysByPage, sizesByPage, boundsByPage, statesByPage, bitmapsByPage, packedByPage,
                shownOutputRef, outputRef, pageRef, shownPageRef, pageCountRef, progressState, renderJobRef, rootRef, nonSmartMode), new PreviewRefreshAction(pageRef, shownOutputRef, bitmapsByPage, packedByPage, previewView));
        // Storing the session makes later calls return early while the dialog is showing.
        previewController = newSession;
        // A cache hit still gets a full render when the cached bitmap is under 1900 px wide, or
        // when the source view is shown and no packed page was found. The check only runs on a
        // hit, so bitmap is non-null here. The job is stored in previewJob, so the next
        // showPreview cancels it.
        if (fromCache != 0 && (bitmap.getWidth() < 1900 || !showOutput && packedPage == null)) {
            ScanFilterMode taskMode = effectiveFilter(pageIndex, mode);
            boolean taskAutoCrop = isPrintable(pageIndex, autoCrop);
            boolean taskEnhance = isHalftoneEnabled(pageIndex, enhance);
            int taskRotation = thresholdFor(pageIndex, rotation);
            // The job runs in the activity's lifecycle scope, so it is cancelled when the activity
            // is destroyed.
            previewJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new RenderHighResPageTask(this, document, pageIndex, taskRotation, taskAutoCrop, taskEnhance, taskMode, showOutput, dpi, mode, rotation, autoCrop, enhance, null));
        }
    }

    /**
     * Builds the full-screen page preview for the staged document and shows it. All per-page state
     * lives in local arrays and ref holders that are shared by reference with every listener
     * created below, so a change made by one listener is seen by the others. Returns at once when
     * the activity is not alive.
     */
    public final void showPreviewDialog(PdfMeta stagedMeta) {
        if (!isActivityAlive()) {
            return;
        }
        // Earlier progress and preview dialogs are closed first; the new dialog replaces
        // alertDialog at the end.
        dismissSafely(progressDialog);
        dismissSafely(alertDialog);
        // The start page is the source page behind the virtual page at currentPage. Without one,
        // currentPage is clamped to the source pages. With sourcePageCount 0 the range is
        // 0..max(0, -1), that is 0..0.
        VirtualPageSlice targetVirtualPage = (VirtualPageSlice) CollectionsKt.getOrNull(stagedMeta.virtualPages, currentPage);
        int sourcePageIndex;
        if (targetVirtualPage != null) {
            sourcePageIndex = targetVirtualPage.sourcePageIndex;
        } else {
            sourcePageIndex = RangesKt.coerceIn(currentPage, 0, Math.max(0, stagedMeta.sourcePageCount - 1));
        }
        Map manualRotationMap;
        // Stored manual rotations are used only in NONE_SHRINK_1_A4 mode. In every other mode
        // MapsKt.emptyMap() is consulted instead.
        if (stagedMeta.a3SplitMode == ImpositionMode.NONE_SHRINK_1_A4) {
            manualRotationMap = stagedMeta.manualPageRotations;
        } else {
            manualRotationMap = MapsKt.emptyMap();
        }
        PageRenderFunction pageRenderFunction = new PageRenderFunction(this, stagedMeta, null);
        MainActivityCallback mainActivityCallback = new MainActivityCallback(this, 0);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(1);
        // pageCount is at least 1, so the per-page arrays are never empty and pageCount - 1 is
        // never negative as a clamp bound.
        int pageCount = stagedMeta.sourcePageCount;
        if (pageCount < 1) {
            pageCount = 1;
        }
        CompletableJob job = JobKt.Job(null);
        CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
        CoroutineContext jobContext = job.plus(Dispatchers.getMain().getImmediate());
        CoroutineExceptionHandler.Key handlerKey = CoroutineExceptionHandler.Key;
        // This scope joins a new job, the immediate main dispatcher and a failure handler. The
        // same scope goes to every listener and to the dismiss listener.
        CoroutineScope coroutineScopeHolder = CoroutineScopeKt.CoroutineScope(jobContext.plus(new ErrorHandler(handlerKey, 1)));
        float density = getResources().getDisplayMetrics().density;
        int displayWidthPx = getResources().getDisplayMetrics().widthPixels;
        // The width is floored at 320 dp. At density 2.0 on a 600 px wide screen this gives
        // max(600, 640) = 640. It only caps the close button at 32% of that width.
        int widthPx = Math.max(displayWidthPx, MathKt.roundToInt(320.0F * density));
        // The platform status bar height is read by name. When the identifier lookup returns 0, 28
        // dp is used instead. The value pads the header top and goes to the insets listener.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarPx;
        if (resourceId > 0) {
            statusBarPx = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarPx = MathKt.roundToInt(28.0F * density);
        }
        PageLayout a3Analysis = stagedMeta.a3Analysis;
        Iterable manualSplits;
        if (a3Analysis != null) {
            manualSplits = a3Analysis.manualPageSplits;
        } else {
            manualSplits = null;
        }
        if (manualSplits == null) {
            manualSplits = CollectionsKt.emptyList();
        }
        // The splits are keyed by source page. If two splits share a page, the later one replaces
        // the earlier. Insertion order is kept, so "first" below means the first page inserted,
        // not the lowest one. The capacity is never below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(manualSplits, 10));
        LinkedHashMap<Integer, ManualPageSplitConfig> splitsByPage = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object item : manualSplits) {
            ManualPageSplitConfig split = (ManualPageSplitConfig) item;
            splitsByPage.put(split.sourcePageIndex, split);
        }
        Ref.IntRef splitCellCount = new Ref.IntRef();
        // The default cell count comes from the first split in the map. The page-range and
        // box-count filter below is applied later, so this split may still be dropped there. Its
        // box count is clamped to 2..3: 4 boxes give 3 and 1 box gives 2. With no splits or no box
        // list the default is 2.
        ManualPageSplitConfig firstSplit = (ManualPageSplitConfig) CollectionsKt.firstOrNull(splitsByPage.values());
        List firstBoxes;
        int manualCells;
        if (firstSplit != null && (firstBoxes = firstSplit.boxes) != null) {
            manualCells = RangesKt.coerceIn(firstBoxes.size(), 2, 3);
        } else {
            manualCells = 2;
        }
        splitCellCount.element = manualCells;
        Ref.IntRef currentPageRef = new Ref.IntRef();
        // The start page is clamped again, this time to 0..pageCount - 1.
        currentPageRef.element = RangesKt.coerceIn(sourcePageIndex, 0, pageCount - 1);
        int[] pageRotations = new int[pageCount];
        // Rotation is chosen per page in this order. A split's rotateCwDeg comes first, then an
        // accepted manual rotation. Next comes the analysis pre-rotation, used only if the page is
        // flagged isCandidateDoubleColumnA3. Otherwise the rotation is 0.
        for (int i = 0; i < pageCount; i++) {
            ManualPageSplitConfig split = splitsByPage.get(i);
            int rotateCwDeg;
            if (split != null) {
                rotateCwDeg = split.rotateCwDeg;
            } else {
                Integer manualRotation = (Integer) manualRotationMap.get(i);
                // Only quarter turns are accepted as manual rotations
                if (manualRotation != null && !CollectionsKt.listOf(new Integer[]{90, 180, 270}).contains(manualRotation.intValue())) {
                    manualRotation = null;
                }
                if (manualRotation != null) {
                    rotateCwDeg = manualRotation;
                } else {
                    Integer preRotateCwDeg = null;
                    if (a3Analysis != null) {
                        List pageAnalyses = a3Analysis.pageAnalyses;
                        if (pageAnalyses != null) {
                            SourcePageA3Analysis analysis = (SourcePageA3Analysis) CollectionsKt.getOrNull(pageAnalyses, i);
                            if (analysis != null && analysis.isCandidateDoubleColumnA3) {
                                preRotateCwDeg = analysis.preRotateCwDeg;
                            }
                        }
                    }
                    rotateCwDeg = preRotateCwDeg != null ? preRotateCwDeg.intValue() : 0;
                }
            }
            pageRotations[i] = rotateCwDeg;
        }
        List[] pageSplitBoxes = new List[pageCount];
        PageContentBounds[] pageBounds = new PageContentBounds[pageCount];
        boolean[] pageHasSplit = new boolean[pageCount];
        // -1 means no page has a usable split.
        Ref.IntRef firstSplitPage = new Ref.IntRef();
        firstSplitPage.element = -1;
        // A split is kept only if its page is within 0..pageCount - 1 and it has 2 or 3 boxes. Any
        // other page keeps a null box list and pageHasSplit false. The first kept page follows map
        // order.
        for (Map.Entry<Integer, ManualPageSplitConfig> entry : splitsByPage.entrySet()) {
            int page = entry.getKey();
            ManualPageSplitConfig split = entry.getValue();
            if (page >= 0 && page < pageCount) {
                int boxCount = split.boxes.size();
                if (2 <= boxCount && boxCount < 4) {
                    pageSplitBoxes[page] = CollectionsKt.toMutableList(split.boxes);
                    pageHasSplit[page] = true;
                    if (firstSplitPage.element < 0) {
                        firstSplitPage.element = page;
                    }
                }
            }
        }
        // Pages rendered while the dialog is open are stored here. The dismiss listener receives
        // the same map.
        LinkedHashMap renderedPages = new LinkedHashMap();
        // objectRef and boolRef are mutable holders shared by every listener and by the first page
        // render.
        Ref.ObjectRef objectRef = new Ref.ObjectRef();
        Ref.BooleanRef boolRef = new Ref.BooleanRef();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        root.setBackgroundColor(Color.parseColor("#0F172A"));
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(1);
        // The dialog is full screen, so the status bar height is added to the header's top
        // padding.
        header.setPadding(MathKt.roundToInt(12.0F * density), MathKt.roundToInt(8.0F * density) + statusBarPx, MathKt.roundToInt(12.0F * density), MathKt.roundToInt(8.0F * density));
        header.setBackgroundColor(Color.parseColor("#1E293B"));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(0);
        titleRow.setGravity(16);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(1);
        LinearLayout.LayoutParams titleColumnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        titleColumnParams.setMarginEnd(MathKt.roundToInt(8.0F * density));
        titleColumn.setLayoutParams(titleColumnParams);
        TextView titleView = new TextView(this);
        // The title shows a 1-based page number. Index 0 of 5 pages gives 1 and 5.
        titleView.setText(getString(2131624273, Integer.valueOf(currentPageRef.element + 1), Integer.valueOf(pageCount)));
        titleView.setTextColor(-1);
        titleView.setTextSize(14.5F);
        titleView.setTypeface(titleView.getTypeface(), 1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView subtitleView = new TextView(this);
        subtitleView.setText(getString(2131624272));
        subtitleView.setTextColor(Color.parseColor("#94A3B8"));
        subtitleView.setTextSize(11.0F);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        titleColumn.addView(titleView);
        titleColumn.addView(subtitleView);
        MaterialButton closeButton = PageUtils.createFilledButton(this, density, getString(2131624265), "#475569");
        closeButton.setMaxWidth(MathKt.roundToInt(widthPx * 0.32F));
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(-2, MathKt.roundToInt(32.0F * density)));
        titleRow.addView(titleColumn);
        titleRow.addView(closeButton);
        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(0);
        actionRow.setGravity(16);
        LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(-1, -2);
        actionRowParams.topMargin = MathKt.roundToInt(6.0F * density);
        actionRow.setLayoutParams(actionRowParams);
        View leftActionButton = PageUtils.createFilledButton(this, density, getString(2131624268), "#334155");
        LinearLayout.LayoutParams leftActionParams = new LinearLayout.LayoutParams(0, MathKt.roundToInt(32.0F * density), 1.0F);
        leftActionParams.setMarginEnd(MathKt.roundToInt(8.0F * density));
        leftActionButton.setLayoutParams(leftActionParams);
        View rightActionButton = PageUtils.createFilledButton(this, density, getString(2131624267), "#334155");
        rightActionButton.setLayoutParams(new LinearLayout.LayoutParams(0, MathKt.roundToInt(32.0F * density), 1.0F));
        actionRow.addView(leftActionButton);
        actionRow.addView(rightActionButton);
        header.addView(titleRow);
        header.addView(actionRow);
        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(0);
        modeRow.setGravity(17);
        modeRow.setPadding(MathKt.roundToInt(12.0F * density), MathKt.roundToInt(6.0F * density), MathKt.roundToInt(12.0F * density), MathKt.roundToInt(8.0F * density));
        modeRow.setBackgroundColor(Color.parseColor("#162033"));
        MaterialButton leftModeButton = new MaterialButton(this, null);
        leftModeButton.setText(getString(2131624262));
        leftModeButton.setTextSize(12.5F);
        leftModeButton.setAllCaps(false);
        leftModeButton.setInsetTop(0);
        leftModeButton.setInsetBottom(0);
        leftModeButton.setMinWidth(0);
        leftModeButton.setMinimumWidth(0);
        leftModeButton.setMinHeight(0);
        leftModeButton.setMinimumHeight(0);
        leftModeButton.setMaxLines(1);
        leftModeButton.setEllipsize(TextUtils.TruncateAt.END);
        leftModeButton.setPadding(MathKt.roundToInt(6.0F * density), 0, MathKt.roundToInt(6.0F * density), 0);
        leftModeButton.setCornerRadius(MathKt.roundToInt(9.0F * density));
        leftModeButton.setStrokeWidth(MathKt.roundToInt(1.0F * density));
        LinearLayout.LayoutParams leftModeParams = new LinearLayout.LayoutParams(0, MathKt.roundToInt(36.0F * density), 1.0F);
        leftModeParams.setMarginEnd(MathKt.roundToInt(6.0F * density));
        leftModeButton.setLayoutParams(leftModeParams);
        MaterialButton rightModeButton = new MaterialButton(this, null);
        rightModeButton.setText(getString(2131624263));
        rightModeButton.setTextSize(12.5F);
        rightModeButton.setAllCaps(false);
        rightModeButton.setInsetTop(0);
        rightModeButton.setInsetBottom(0);
        rightModeButton.setMinWidth(0);
        rightModeButton.setMinimumWidth(0);
        rightModeButton.setMinHeight(0);
        rightModeButton.setMinimumHeight(0);
        rightModeButton.setMaxLines(1);
        rightModeButton.setEllipsize(TextUtils.TruncateAt.END);
        rightModeButton.setPadding(MathKt.roundToInt(6.0F * density), 0, MathKt.roundToInt(6.0F * density), 0);
        rightModeButton.setCornerRadius(MathKt.roundToInt(9.0F * density));
        rightModeButton.setStrokeWidth(MathKt.roundToInt(1.0F * density));
        LinearLayout.LayoutParams rightModeParams = new LinearLayout.LayoutParams(0, MathKt.roundToInt(36.0F * density), 1.0F);
        rightModeParams.setMarginStart(MathKt.roundToInt(6.0F * density));
        rightModeButton.setLayoutParams(rightModeParams);
        modeRow.addView(leftModeButton);
        modeRow.addView(rightModeButton);
        FrameLayout previewFrame = new FrameLayout(this);
        // Height 0 with weight 1 makes the preview take all vertical space left by the header,
        // mode row and footer.
        previewFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        previewFrame.setBackgroundColor(Color.parseColor("#0F172A"));
        CropView cropView = new CropView(this);
        TextView hintView = new TextView(this);
        hintView.setText(getString(2131624269));
        hintView.setTextColor(-1);
        hintView.setTextSize(13.0F);
        hintView.setPadding(MathKt.roundToInt(16.0F * density), MathKt.roundToInt(10.0F * density), MathKt.roundToInt(16.0F * density), MathKt.roundToInt(10.0F * density));
        hintView.setBackgroundColor(Color.parseColor("#CC1E293B"));
        // The hint starts hidden (GONE). The listeners receive it.
        hintView.setVisibility(8);
        hintView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, 17));
        previewFrame.addView(cropView, new FrameLayout.LayoutParams(-1, -1));
        previewFrame.addView(hintView);
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(1);
        footer.setPadding(MathKt.roundToInt(12.0F * density), MathKt.roundToInt(8.0F * density), MathKt.roundToInt(12.0F * density), MathKt.roundToInt(10.0F * density));
        footer.setBackgroundColor(Color.parseColor("#1E293B"));
        MaterialButton prevButton = PageUtils.createFilledButton(this, density, "\u25c0", "#334155");
        prevButton.setLayoutParams(new LinearLayout.LayoutParams(MathKt.roundToInt(44.0F * density), MathKt.roundToInt(34.0F * density)));
        TextView pageLabel = new TextView(this);
        pageLabel.setTextColor(Color.parseColor("#E2E8F0"));
        pageLabel.setTextSize(12.5F);
        pageLabel.setTypeface(pageLabel.getTypeface(), 1);
        pageLabel.setGravity(17);
        pageLabel.setMaxLines(1);
        pageLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams pageLabelParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        pageLabelParams.setMarginStart(MathKt.roundToInt(8.0F * density));
        pageLabelParams.setMarginEnd(MathKt.roundToInt(8.0F * density));
        pageLabel.setLayoutParams(pageLabelParams);
        MaterialButton nextButton = PageUtils.createFilledButton(this, density, "\u25b6", "#334155");
        nextButton.setLayoutParams(new LinearLayout.LayoutParams(MathKt.roundToInt(44.0F * density), MathKt.roundToInt(34.0F * density)));
        LinearLayout navRow = new LinearLayout(this);
        navRow.setOrientation(0);
        navRow.setGravity(16);
        LinearLayout.LayoutParams navRowParams = new LinearLayout.LayoutParams(-1, -2);
        navRowParams.bottomMargin = MathKt.roundToInt(8.0F * density);
        navRow.setLayoutParams(navRowParams);
        // Previous and next buttons are placed only when there is more than one page. A single
        // page shows a hint line instead. The buttons still get listeners below but are never
        // attached to the layout.
        if (pageCount > 1) {
            navRow.addView(prevButton);
            navRow.addView(pageLabel);
            navRow.addView(nextButton);
        } else {
            TextView singlePageHint = new TextView(this);
            singlePageHint.setText(getString(2131624270));
            singlePageHint.setTextColor(Color.parseColor("#94A3B8"));
            singlePageHint.setTextSize(11.5F);
            singlePageHint.setGravity(17);
            singlePageHint.setMaxLines(2);
            singlePageHint.setEllipsize(TextUtils.TruncateAt.END);
            singlePageHint.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            navRow.addView(singlePageHint);
        }
        MaterialButton printButton = new MaterialButton(this, null);
        // Pages without a manual split count with the default cell count
        int totalCells = 0;
        for (int page = 0; page < pageCount; page++) {
            List boxes = pageSplitBoxes[page];
            int size;
            if (boxes != null) {
                size = boxes.size();
            } else {
                size = splitCellCount.element;
            }
            totalCells += size;
        }
        // Worked example: 3 pages, page 1 split into 3 boxes, default 2 gives 2 + 3 + 2 = 7. The
        // shown count is never below 1.
        printButton.setText(getString(2131624266, Integer.valueOf(totalCells < 1 ? 1 : totalCells)));
        printButton.setTextSize(13.5F);
        printButton.setAllCaps(false);
        printButton.setTypeface(printButton.getTypeface(), 1);
        printButton.setInsetTop(0);
        printButton.setInsetBottom(0);
        printButton.setMinWidth(0);
        printButton.setMinimumWidth(0);
        printButton.setMinHeight(0);
        printButton.setMinimumHeight(0);
        printButton.setMaxLines(1);
        printButton.setEllipsize(TextUtils.TruncateAt.END);
        printButton.setPadding(MathKt.roundToInt(14.0F * density), 0, MathKt.roundToInt(14.0F * density), 0);
        printButton.setCornerRadius(MathKt.roundToInt(10.0F * density));
        printButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#16A34A")));
        printButton.setTextColor(-1);
        printButton.setLayoutParams(new LinearLayout.LayoutParams(-1, MathKt.roundToInt(42.0F * density)));
        footer.addView(navRow);
        footer.addView(printButton);
        root.addView(header);
        root.addView(modeRow);
        root.addView(previewFrame);
        root.addView(footer);
        // The insets listener gets the status bar height and the three bars it pads.
        InsetsPaddingListener2 insetsListener = new InsetsPaddingListener2(statusBarPx, header, modeRow, footer, density);
        // ViewCompat's static view map was read here only to initialise the class.
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        // The crop view writes into the same box arrays and refs as the buttons, so a selection
        // edit changes what navigation and printing read.
        cropView.selectionListener = new SelectionUpdateCallback(pageSplitBoxes, currentPageRef, pageHasSplit, firstSplitPage, pageCount, titleView, this, pageLabel, prevButton, boolRef, nextButton, printButton, splitCellCount);
        // The two mode buttons share one listener class; the last argument (0 here, 1 for the
        // right button) tells the two instances apart.
        leftModeButton.setOnClickListener(new PageActionClickListener(boolRef, splitCellCount, pageHasSplit, firstSplitPage, pageSplitBoxes, currentPageRef,
                pageCount, objectRef, coroutineScopeHolder, leftModeButton, rightModeButton, titleView, this, pageLabel, prevButton,
                nextButton, printButton, pageRotations, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, pageBounds, 0));
        rightModeButton.setOnClickListener(new PageActionClickListener(boolRef, splitCellCount, pageHasSplit, firstSplitPage, pageSplitBoxes, currentPageRef,
                pageCount, objectRef, coroutineScopeHolder, leftModeButton, rightModeButton, titleView, this, pageLabel, prevButton,
                nextButton, printButton, pageRotations, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, pageBounds, 1));
        // The action buttons use other constructor forms of the same listener class, with a
        // different argument order.
        leftActionButton.setOnClickListener(new PageActionClickListener(boolRef, pageRotations, currentPageRef, pageBounds, pageSplitBoxes, pageHasSplit,
                pageCount, objectRef, coroutineScopeHolder, splitCellCount, leftModeButton, rightModeButton, titleView, this, pageLabel,
                prevButton, nextButton, printButton, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, firstSplitPage));
        rightActionButton.setOnClickListener(new PageActionClickListener(boolRef, pageHasSplit, currentPageRef, firstSplitPage, pageSplitBoxes, pageCount,
                objectRef, coroutineScopeHolder, splitCellCount, leftModeButton, rightModeButton, titleView, this, pageLabel, prevButton,
                nextButton, printButton, pageRotations, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, pageBounds));
        closeButton.setOnClickListener(new DismissClickListener(dialog, 0));
        // The last argument (0 here, 1 for next) tells the two navigation listeners apart.
        prevButton.setOnClickListener(new PageNavigationClickListener(boolRef, currentPageRef, pageCount, objectRef, coroutineScopeHolder, splitCellCount,
                leftModeButton, rightModeButton, titleView, this, pageLabel, prevButton, nextButton,
                printButton, pageSplitBoxes, pageRotations, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, pageBounds, firstSplitPage, 0));
        nextButton.setOnClickListener(new PageNavigationClickListener(boolRef, currentPageRef, pageCount, objectRef, coroutineScopeHolder, splitCellCount,
                leftModeButton, rightModeButton, titleView, this, pageLabel, prevButton, nextButton,
                printButton, pageSplitBoxes, pageRotations, renderedPages, hintView, pageRenderFunction,
                dialog, cropView, pageBounds, firstSplitPage, 1));
        // Printing reads the same shared boxes, rotations, bounds and rendered pages. It reports
        // back through mainActivityCallback.
        printButton.setOnClickListener(new StartPrintClickListener(boolRef, printButton, this, coroutineScopeHolder, titleView, currentPageRef,
                pageCount, pageLabel, prevButton, nextButton, pageSplitBoxes, splitCellCount, firstSplitPage,
                pageRotations, renderedPages, pageRenderFunction, dialog, mainActivityCallback, pageBounds));
        // The dismiss listener is given the preview scope and the rendered page map.
        dialog.setOnDismissListener(new DismissListener(coroutineScopeHolder, 1, renderedPages));
        dialog.setContentView(root);
        // The dialog is shown only while the activity is neither finishing nor destroyed. The
        // first page is rendered after show and insets are requested, using the clamped start
        // page.
        if (!isFinishing() && !isDestroyed()) {
            try {
                dialog.show();
                ViewCompat.requestApplyInsets(root);
                PageUtils.showPreviewPage(pageCount, currentPageRef, objectRef, coroutineScopeHolder, splitCellCount, leftModeButton,
                        rightModeButton, titleView, this, pageLabel, prevButton, boolRef, nextButton, printButton,
                        pageSplitBoxes, pageRotations, renderedPages, hintView, pageRenderFunction, dialog, cropView,
                        pageBounds, firstSplitPage, currentPageRef.element, false);
            } catch (Throwable ignored) {
                // Failures while showing the preview are ignored
            }
        }
        // alertDialog is stored even when showing was skipped or threw. The next call therefore
        // still passes it to dismissSafely.
        alertDialog = dialog;
    }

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
                startOneSidedPrint(this, pages, copies, resolution, progressPercent(), binding.switch4.isChecked(), false, null);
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
                startOneSidedPrint(this, pages, copies, resolution, progressPercent(), binding.switch4.isChecked(), true, null);
            }
            return;
        }

        // On the LAN path, only the LAN license matters. A remote-only license still goes through
        // the daily free limit.
        if (billingManager.getLanStatus().valid) {
            startOneSidedPrint(this, pages, copies, resolution, progressPercent(), binding.switch4.isChecked(), false, null);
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
            startOneSidedPrint(this, printPages, reducedCopies, resolution, progressPercent(), binding.switch4.isChecked(), true, null);
        }
    }

    // 商业权益布局刷新
    public final void refreshQuotaUi() {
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
        List entries = ProductType.getEntries();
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

        int rotationDegrees = progressPercent();

        views = binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean shouldRemoveShadow = views.switch4.isChecked();

        views = binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean shouldEnhanceImage = views.switch2.isChecked();

        boolean shouldShowToastForSmartOptimize = autoFit;

        ScanFilterMode userSelectedScanFilter = filterMode;
        ScanFilterMode filterModeForThisPage = effectiveFilter(pageIndex, userSelectedScanFilter);

        boolean removeShadowForThisPage = isPrintable(pageIndex, shouldRemoveShadow);
        boolean enhanceImageForThisPage = isHalftoneEnabled(pageIndex, shouldEnhanceImage);
        int targetMaxSidePx = thresholdFor(pageIndex, rotationDegrees);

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

                    views.label9.setText(statusLine);
                }
            }

            // Neighbouring pages are still prefetched on a cache hit, because the prefetch job was
            // cancelled above.
            cachePages(doc, pageIndex, rotationDegrees, shouldRemoveShadow, shouldEnhanceImage,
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

                views.label9.setText(progressText);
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
        updatePageSummary();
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
        Iterable sources = getPaperSources();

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
        Editable text = views.inputField.getText();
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
        return PageUtils.parsePageSelection(selection, meta.pageCount, page, rangeText, optionChecked);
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
        views.switch3.setChecked(legacyMode);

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
        views.secondInputField.setText(printerIp);
        if (printerName.length() == 0) {
            printerName = HashUtil.wrap("Printer (", printerIp, ")");
        }

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.layout4.setVisibility(View.VISIBLE);

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.layout5.setVisibility(View.GONE);

        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String fetchingText = getString(R.string.msg_fetching_printer_details, printerName);
        views.label1.setText(fetchingText);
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
        views.button45.setEnabled(false);
        views = this.binding;
        if (views == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        views.button45.setText(getString(R.string.main_discovering_printers));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeviceDiscoveryJob(this, progress, null));
    }

    public final void selectOutputBin(MediaSizeMode binOption, String realValue) {
        this.outputBin = binOption;
        Regex binPattern = PrinterOptionUtils.XEROX_PATTERN;
        // The raw bin is rebuilt from the current bin options every time a bin is chosen, before
        // the source and tray views are refreshed.
        this.rawOutputBin = PrinterOptionUtils.resolveOutputBin(binOption, (Collection) this.binOptions, realValue);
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
        views.label9.setText(binText);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A recreated activity still returns its launching intent from getIntent(), so
        // handleIntent runs only when savedInstanceState is null. On recreation this false value
        // is what DelayedCleanupTask receives instead.
        boolean intentHandledDefault = false;
        // super.onCreate must run before any window or view work. Android also requires it to be
        // called, or the activity fails to start.
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent and without attaching, so nothing is shown until
        // setContentView below. Every lookup that follows searches this detached tree.
        View contentView = getLayoutInflater().inflate(2131427356, null, false);
        // Look up every view of the layout; the first missing one is reported by its resource name.
        int i = 2131230808;
        // Each lookup result is cast to the expected widget class. A view that exists with a
        // different class throws ClassCastException here instead of producing the missing-view
        // message.
        MaterialButton button3 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230808);
        if (button3 != null) {
            i = 2131230809;
            MaterialButton button2 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230809);
            if (button2 != null) {
                i = 2131230810;
                MaterialButton button1 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230810);
                if (button1 != null) {
                    i = 2131230811;
                    MaterialButton button0 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230811);
                    if (button0 != null) {
                        i = 2131230812;
                        MaterialButton button31 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230812);
                        if (button31 != null) {
                            i = 2131230813;
                            MaterialButton button29 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230813);
                            if (button29 != null) {
                                i = 2131230814;
                                MaterialButton button30 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230814);
                                if (button30 != null) {
                                    i = 2131230815;
                                    MaterialButton button36 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230815);
                                    if (button36 != null) {
                                        i = 2131230816;
                                        MaterialButton button37 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230816);
                                        if (button37 != null) {
                                            i = 2131230817;
                                            MaterialButton button38 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230817);
                                            if (button38 != null) {
                                                i = 2131230818;
                                                MaterialButton button34 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230818);
                                                if (button34 != null) {
                                                    i = 2131230819;
                                                    MaterialButton button35 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230819);
                                                    if (button35 != null) {
                                                        i = 2131230820;
                                                        MaterialButton button62 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230820);
                                                        if (button62 != null) {
                                                            i = 2131230821;
                                                            MaterialButton button63 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230821);
                                                            if (button63 != null) {
                                                                i = 2131230822;
                                                                MaterialButton button46 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230822);
                                                                if (button46 != null) {
                                                                    i = 2131230823;
                                                                    MaterialButton button47 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230823);
                                                                    if (button47 != null) {
                                                                        i = 2131230824;
                                                                        MaterialButton button39 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230824);
                                                                        if (button39 != null) {
                                                                            i = 2131230825;
                                                                            MaterialButton button42 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230825);
                                                                            if (button42 != null) {
                                                                                i = 2131230826;
                                                                                MaterialButton button43 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230826);
                                                                                if (button43 != null) {
                                                                                    i = 2131230827;
                                                                                    MaterialButton button91 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230827);
                                                                                    if (button91 != null) {
                                                                                        i = 2131230828;
                                                                                        MaterialButton button7 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230828);
                                                                                        if (button7 != null) {
                                                                                        i = 2131230829;
                                                                                        MaterialButton button9 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230829);
                                                                                        if (button9 != null) {
                                                                                        i = 2131230830;
                                                                                        MaterialButton button8 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230830);
                                                                                        if (button8 != null) {
                                                                                        i = 2131230831;
                                                                                        MaterialButton button10 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230831);
                                                                                        if (button10 != null) {
                                                                                        i = 2131230832;
                                                                                        MaterialButton button11 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230832);
                                                                                        if (button11 != null) {
                                                                                        i = 2131230833;
                                                                                        MaterialButton button32 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230833);
                                                                                        if (button32 != null) {
                                                                                        i = 2131230834;
                                                                                        MaterialButton button33 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230834);
                                                                                        if (button33 != null) {
                                                                                        i = 2131230835;
                                                                                        MaterialButton button40 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230835);
                                                                                        if (button40 != null) {
                                                                                        i = 2131230836;
                                                                                        MaterialButton button44 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230836);
                                                                                        if (button44 != null) {
                                                                                        i = 2131230837;
                                                                                        MaterialButton button48 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230837);
                                                                                        if (button48 != null) {
                                                                                        i = 2131230838;
                                                                                        MaterialButton button49 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230838);
                                                                                        if (button49 != null) {
                                                                                        i = 2131230839;
                                                                                        MaterialButton button50 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230839);
                                                                                        if (button50 != null) {
                                                                                        i = 2131230840;
                                                                                        MaterialButton button51 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230840);
                                                                                        if (button51 != null) {
                                                                                        i = 2131230841;
                                                                                        MaterialButton button52 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230841);
                                                                                        if (button52 != null) {
                                                                                        i = 2131230842;
                                                                                        MaterialButton button53 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230842);
                                                                                        if (button53 != null) {
                                                                                        i = 2131230843;
                                                                                        MaterialButton button54 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230843);
                                                                                        if (button54 != null) {
                                                                                        i = 2131230844;
                                                                                        MaterialButton button68 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230844);
                                                                                        if (button68 != null) {
                                                                                        i = 2131230845;
                                                                                        MaterialButton button69 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230845);
                                                                                        if (button69 != null) {
                                                                                        i = 2131230846;
                                                                                        MaterialButton button70 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230846);
                                                                                        if (button70 != null) {
                                                                                        i = 2131230847;
                                                                                        MaterialButton button71 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230847);
                                                                                        if (button71 != null) {
                                                                                        i = 2131230848;
                                                                                        MaterialButton button72 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230848);
                                                                                        if (button72 != null) {
                                                                                        i = 2131230849;
                                                                                        MaterialButton button13 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230849);
                                                                                        if (button13 != null) {
                                                                                        i = 2131230850;
                                                                                        MaterialButton button45 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230850);
                                                                                        if (button45 != null) {
                                                                                        i = 2131230851;
                                                                                        MaterialButton button41 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230851);
                                                                                        if (button41 != null) {
                                                                                        i = 2131230852;
                                                                                        MaterialButton button55 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230852);
                                                                                        if (button55 != null) {
                                                                                        i = 2131230853;
                                                                                        MaterialButton button56 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230853);
                                                                                        if (button56 != null) {
                                                                                        i = 2131230854;
                                                                                        MaterialButton button66 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230854);
                                                                                        if (button66 != null) {
                                                                                        i = 2131230855;
                                                                                        MaterialButton button12 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230855);
                                                                                        if (button12 != null) {
                                                                                        i = 2131230856;
                                                                                        MaterialButton button14 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230856);
                                                                                        if (button14 != null) {
                                                                                        i = 2131230857;
                                                                                        MaterialButton button15 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230857);
                                                                                        if (button15 != null) {
                                                                                        i = 2131230858;
                                                                                        MaterialButton button16 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230858);
                                                                                        if (button16 != null) {
                                                                                        i = 2131230859;
                                                                                        MaterialButton button17 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230859);
                                                                                        if (button17 != null) {
                                                                                        i = 2131230860;
                                                                                        MaterialButton button18 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230860);
                                                                                        if (button18 != null) {
                                                                                        i = 2131230861;
                                                                                        MaterialButton button19 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230861);
                                                                                        if (button19 != null) {
                                                                                        i = 2131230862;
                                                                                        MaterialButton button64 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230862);
                                                                                        if (button64 != null) {
                                                                                        i = 2131230863;
                                                                                        MaterialButton button65 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230863);
                                                                                        if (button65 != null) {
                                                                                        i = 2131230864;
                                                                                        MaterialButton button20 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230864);
                                                                                        if (button20 != null) {
                                                                                        i = 2131230865;
                                                                                        MaterialButton button5 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230865);
                                                                                        if (button5 != null) {
                                                                                        i = 2131230868;
                                                                                        CheckBox optionCheckBox = (CheckBox) ViewBindings.findChildViewById(contentView, 2131230868);
                                                                                        if (optionCheckBox != null) {
                                                                                        i = 2131230936;
                                                                                        EditText inputField = (EditText) ViewBindings.findChildViewById(contentView, 2131230936);
                                                                                        if (inputField != null) {
                                                                                        i = 2131230937;
                                                                                        EditText secondInputField = (EditText) ViewBindings.findChildViewById(contentView, 2131230937);
                                                                                        if (secondInputField != null) {
                                                                                        i = 2131230982;
                                                                                        ImageView imagePreview = (ImageView) ViewBindings.findChildViewById(contentView, 2131230982);
                                                                                        if (imagePreview != null) {
                                                                                        i = 2131230987;
                                                                                        LinearLayout layout0 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230987);
                                                                                        if (layout0 != null) {
                                                                                        i = 2131230988;
                                                                                        LinearLayout layout7 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230988);
                                                                                        if (layout7 != null) {
                                                                                        i = 2131230989;
                                                                                        // This view must exist or creation fails, but it is
                                                                                        // not kept in the binding. Its lookup only enforces
                                                                                        // its presence.
                                                                                        if ((LinearLayout) ViewBindings.findChildViewById(contentView, 2131230989) != null) {
                                                                                        i = 2131230990;
                                                                                        LinearLayout layout3 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230990);
                                                                                        if (layout3 != null) {
                                                                                        i = 2131230991;
                                                                                        // As above, this lookup makes the view required
                                                                                        // without storing it.
                                                                                        if ((LinearLayout) ViewBindings.findChildViewById(contentView, 2131230991) != null) {
                                                                                        i = 2131230992;
                                                                                        LinearLayout layout8 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230992);
                                                                                        if (layout8 != null) {
                                                                                        i = 2131230993;
                                                                                        LinearLayout layout9 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230993);
                                                                                        if (layout9 != null) {
                                                                                        i = 2131231003;
                                                                                        LinearLayout layout12 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131231003);
                                                                                        if (layout12 != null) {
                                                                                        i = 2131231109;
                                                                                        ZoomablePreviewView previewView = (ZoomablePreviewView) ViewBindings.findChildViewById(contentView, 2131231109);
                                                                                        if (previewView != null) {
                                                                                        i = 2131231110;
                                                                                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(contentView, 2131231110);
                                                                                        if (progressBar != null) {
                                                                                        i = 2131231144;
                                                                                        SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(contentView, 2131231144);
                                                                                        if (seekBar != null) {
                                                                                        i = 2131231180;
                                                                                        SwitchMaterial switchMaterial2 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231180);
                                                                                        if (switchMaterial2 != null) {
                                                                                        i = 2131231181;
                                                                                        SwitchMaterial switchMaterial3 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231181);
                                                                                        if (switchMaterial3 != null) {
                                                                                        i = 2131231182;
                                                                                        SwitchMaterial switchMaterial0 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231182);
                                                                                        if (switchMaterial0 != null) {
                                                                                        i = 2131231183;
                                                                                        SwitchMaterial switchMaterial1 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231183);
                                                                                        if (switchMaterial1 != null) {
                                                                                        i = 2131231233;
                                                                                        // The result is only null-checked. This TextView is
                                                                                        // required by the layout but has no field in
                                                                                        // ScreenViews.
                                                                                        if ((TextView) ViewBindings.findChildViewById(contentView, 2131231233) != null) {
                                                                                        i = 2131231234;
                                                                                        TextView label2 = (TextView) ViewBindings.findChildViewById(contentView, 2131231234);
                                                                                        if (label2 != null) {
                                                                                        i = 2131231235;
                                                                                        TextView label1 = (TextView) ViewBindings.findChildViewById(contentView, 2131231235);
                                                                                        if (label1 != null) {
                                                                                        i = 2131231236;
                                                                                        TextView label3 = (TextView) ViewBindings.findChildViewById(contentView, 2131231236);
                                                                                        if (label3 != null) {
                                                                                        i = 2131231237;
                                                                                        TextView label5 = (TextView) ViewBindings.findChildViewById(contentView, 2131231237);
                                                                                        if (label5 != null) {
                                                                                        i = 2131231238;
                                                                                        TextView label6 = (TextView) ViewBindings.findChildViewById(contentView, 2131231238);
                                                                                        if (label6 != null) {
                                                                                        i = 2131231239;
                                                                                        TextView label4 = (TextView) ViewBindings.findChildViewById(contentView, 2131231239);
                                                                                        if (label4 != null) {
                                                                                        i = 2131231240;
                                                                                        TextView label7 = (TextView) ViewBindings.findChildViewById(contentView, 2131231240);
                                                                                        if (label7 != null) {
                                                                                        i = 2131231241;
                                                                                        TextView dup = (TextView) ViewBindings.findChildViewById(contentView, 2131231241);
                                                                                        if (dup != null) {
                                                                                        i = 2131231242;
                                                                                        TextView label8 = (TextView) ViewBindings.findChildViewById(contentView, 2131231242);
                                                                                        if (label8 != null) {
                                                                                        i = 2131231243;
                                                                                        TextView label9 = (TextView) ViewBindings.findChildViewById(contentView, 2131231243);
                                                                                        if (label9 != null) {
                                                                                        i = 2131231244;
                                                                                        TextView label10 = (TextView) ViewBindings.findChildViewById(contentView, 2131231244);
                                                                                        if (label10 != null) {
                                                                                        // The root of the inflated layout must be a
                                                                                        // ScrollView. Any other root type fails here with
                                                                                        // ClassCastException, after all the lookups have
                                                                                        // already passed.
                                                                                        ScrollView scrollView = (ScrollView) contentView;
                                                                                        // The ScreenViews arguments are positional, and many
                                                                                        // of them share a type (MaterialButton, TextView,
                                                                                        // LinearLayout, SwitchMaterial). Swapping two of
                                                                                        // them still compiles but binds the wrong view to a
                                                                                        // field. The order follows the constructor's
                                                                                        // parameters, not the order of the lookups or the
                                                                                        // numbers in the variable names.
                                                                                        this.binding = new ScreenViews(scrollView, button3, button2, button1, button0, button31, button29, button30, button36, button37, button38, button34, button35, button62, button63, button46, button47, button39, button42, button43, button91, button7, button9, button8, button10, button11, button32, button33, button40, button44, button48, button49, button50, button51, button52, button53, button54, button68, button69, button70, button71, button72, button13, button45, button41, button55, button56, button66, button12, button14, button15, button16, button17, button18, button19, button64, button65, button20, button5, optionCheckBox, inputField, secondInputField, imagePreview, layout0, layout7, layout3, layout8, layout9, layout12, previewView, progressBar, seekBar, switchMaterial2, switchMaterial3, switchMaterial0, switchMaterial1, label2, label1, label3, label5, label6, label4, label7, dup, label8, label9, label10);
                                                                                        // The root ScrollView becomes the content view
                                                                                        // before the window and padding changes below, which
                                                                                        // act on this same root.
                                                                                        setContentView(binding.scrollView);
                                                                                        // density converts dp to px, and each cast below
                                                                                        // truncates toward zero. For example, at density
                                                                                        // 2.75, 10 dp gives (int) 27.5 = 27 px, and 14 dp
                                                                                        // gives (int) 38.5 = 38 px.
                                                                                        float density = getResources().getDisplayMetrics().density;
                                                                                        // The status bar color is set before the insets
                                                                                        // controller is chosen. The controller is applied to
                                                                                        // the same window.
                                                                                        getWindow().setStatusBarColor(Color.parseColor("#F3F5F9"));
                                                                                        Window window = getWindow();
                                                                                        View decorView = getWindow().getDecorView();
                                                                                        SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(decorView);
                                                                                        int sdkVersion = Build.VERSION.SDK_INT;
                                                                                        WindowInsetsControllerCompat insetsController;
                                                                                        // getInsetsController exists only from API 30. On
                                                                                        // older devices that call would fail with
                                                                                        // NoSuchMethodError, so they take one of the other
                                                                                        // two constructions below.
                                                                                        if (sdkVersion >= 30) {
                                                                                            WindowInsetsController platformInsetsController = window.getInsetsController();
                                                                                            WindowInsetsControllerCompat controller30 = WindowCompat.getInsetsController(window, decorView);
                                                                                            insetsController = controller30;
                                                                                            // The window is stored on the API 30+ object after
                                                                                            // construction. The older variants receive it
                                                                                            // through their constructors instead.
                                                                                        } else {
                                                                                            // API 26 to 29 and API below 26 get different
                                                                                            // implementations. Both receive the same window and
                                                                                            // the object built from the decor view.
                                                                                            insetsController = sdkVersion >= 26 ? WindowCompat.getInsetsController(window, decorView)
                                                                                                    : WindowCompat.getInsetsController(window, decorView);
                                                                                        }
                                                                                        // This call runs once, whichever branch produced
                                                                                        // insetsController.
                                                                                        insetsController.setAppearanceLightStatusBars(true);
                                                                                        GradientDrawable drawable = new GradientDrawable();
                                                                                        drawable.setColor(Color.parseColor("#ECFDF5"));
                                                                                        // tenDp is reused as the top padding of layout12
                                                                                        // further down, so changing it moves both that
                                                                                        // corner radius and that padding.
                                                                                        int tenDp = (int) (10 * density);
                                                                                        drawable.setCornerRadius(tenDp);
                                                                                        // At a density below 1.0 this cast gives 0 px (for
                                                                                        // example 0.75 → 0), so the strokes set with oneDp
                                                                                        // below have zero width there.
                                                                                        int oneDp = (int) (1 * density);
                                                                                        drawable.setStroke(oneDp, Color.parseColor("#A7F3D0"));
                                                                                        // This card background, with its 10 dp corners and 1
                                                                                        // dp border, goes only on layout8.
                                                                                        binding.layout4.setBackground(drawable);
                                                                                        GradientDrawable drawable1 = new GradientDrawable();
                                                                                        drawable1.setColor(Color.parseColor("#F8FAFC"));
                                                                                        // The radius is truncated to whole pixels before
                                                                                        // being passed as a float. At density 1.5, 9 dp
                                                                                        // gives (int) 13.5 = 13.
                                                                                        drawable1.setCornerRadius((int) (9 * density));
                                                                                        drawable1.setStroke(oneDp, Color.parseColor("#CBD5E1"));
                                                                                        binding.secondInputField.setBackground(drawable1);
                                                                                        GradientDrawable drawable2 = new GradientDrawable();
                                                                                        drawable2.setColor(Color.parseColor("#EFF6FF"));
                                                                                        drawable2.setCornerRadius((int) (6 * density));
                                                                                        // label6's background has no stroke, only a fill and
                                                                                        // 6 dp corners.
                                                                                        binding.label5.setBackground(drawable2);
                                                                                        // getIdentifier returns 0 when the platform has no
                                                                                        // dimension by that name. The > 0 check then takes
                                                                                        // the fallback.
                                                                                        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                                                                                        int statusBarHeight;
                                                                                        if (statusBarId > 0) {
                                                                                            statusBarHeight = getResources().getDimensionPixelSize(statusBarId);
                                                                                        } else {
                                                                                            // The fallback is 32 dp. For example, at density 3.0
                                                                                            // that is 96 px of top padding.
                                                                                            statusBarHeight = (int) (32 * density);
                                                                                        }
                                                                                        // This replaces all four paddings of the root, so
                                                                                        // any left, right or bottom padding from the layout
                                                                                        // becomes 0. The top matches the status bar height
                                                                                        // chosen above.
                                                                                        binding.scrollView.setPadding(0, statusBarHeight, 0, 0);
                                                                                        int fourteenDp = (int) (14 * density);
                                                                                        // For example, at density 2.0 layout12 gets 28 px
                                                                                        // left and right, 20 px top and 40 px bottom.
                                                                                        binding.layout6.setPadding(fourteenDp, tenDp, fourteenDp, (int) (20 * density));
                                                                                        // The insets listener is built with the same height
                                                                                        // used for the initial padding, so the padding
                                                                                        // before and after inset dispatch starts from one
                                                                                        // value.
                                                                                        TopPaddingInsetsListener topPaddingInsetsListener = new TopPaddingInsetsListener(statusBarHeight);
                                                                                        // ViewCompat's static view map was read here only to initialise the class.
                                                                                        // The listener is attached to the root ScrollView,
                                                                                        // the same view whose top padding was set above.
                                                                                        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView, topPaddingInsetsListener);
                                                                                        installCrashDiagnostics();
                                                                                        Context applicationContext = getApplicationContext();
                                                                                        DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
                                                                                        Intrinsics.checkNotNull(applicationContext);
                                                                                        DocumentEnhancer.initialize(applicationContext);
                                                                                        // These components receive the application context,
                                                                                        // not the activity. Through that argument they do
                                                                                        // not keep this activity alive after it is
                                                                                        // destroyed.
                                                                                        this.docConverter = new DocumentConverter(applicationContext);
                                                                                        this.pdfRenderer = new PdfRenderer2(applicationContext);
                                                                                        Object printControllerLock = PrintController.LOCK;
                                                                                        // PrintController is given pdfRenderer, so
                                                                                        // PdfRenderer2 must be constructed first. Moving
                                                                                        // this line above the previous one would pass null.
                                                                                        this.printController = new PrintController(pdfRenderer);
                                                                                        this.discoveryManager = new PrinterDiscovery(applicationContext);
                                                                                        // The second constructor argument is passed as
                                                                                        // given. Its meaning is defined by PrintSettings.
                                                                                        this.quotaManager = new PrintSettings(applicationContext, 8);
                                                                                        Object licenseManagerLock = LicenseManager.LOCK;
                                                                                        MainActivityCallback licenseCallback = new MainActivityCallback(this, 8);
                                                                                        // The license manager gets a callback built with
                                                                                        // this activity. It must exist before the license
                                                                                        // check further down reads billingManager.
                                                                                        this.billingManager = new LicenseManager(applicationContext, licenseCallback);
                                                                                        // Interactive zoom is off, so taps and swipes on the
                                                                                        // preview go to the three handlers below.
                                                                                        binding.previewView.setInteractiveZoomEnabled(false);
                                                                                        // Each listener receives this activity and an
                                                                                        // integer. Within each listener class, every integer
                                                                                        // appears once in this method. ActionClickListener2
                                                                                        // uses 0 to 29 once each, MainActivityClickListener
                                                                                        // uses 1 to 29, MainActivityLongClickListener and
                                                                                        // CheckedChangeHandler use 0 to 4,
                                                                                        // ActionClickListener3 uses 0 and 1, and
                                                                                        // ActivityAction uses 10 to 12.
                                                                                        binding.previewView.setOnTapWhenNotZoomable(new ActivityAction(this, 10));
                                                                                        binding.previewView.setOnSwipePrevPage(new ActivityAction(this, 11));
                                                                                        binding.previewView.setOnSwipeNextPage(new ActivityAction(this, 12));
                                                                                        // Image-preview taps use the same
                                                                                        // MainActivityClickListener class as the buttons,
                                                                                        // with code 1.
                                                                                        binding.imagePreview.setOnClickListener(new MainActivityClickListener(this, 1));
                                                                                        binding.label2.setOnClickListener(new MainActivityClickListener(this, 11));
                                                                                        binding.button3.setOnClickListener(new MainActivityClickListener(this, 18));
                                                                                        binding.button4.setOnClickListener(new MainActivityClickListener(this, 28));
                                                                                        binding.button45.setOnClickListener(new ActionClickListener2(this, 9));
                                                                                        binding.button39.setOnClickListener(new ActionClickListener2(this, 20));
                                                                                        binding.button40.setOnClickListener(new ActionClickListener2(this, 27));
                                                                                        binding.button38.setOnClickListener(new ActionClickListener2(this, 29));
                                                                                        binding.button50.setOnClickListener(new ActionClickListener3(this, 0));
                                                                                        binding.button14.setOnClickListener(new ActionClickListener3(this, 1));
                                                                                        binding.label4.setOnClickListener(new MainActivityClickListener(this, 2));
                                                                                        binding.button51.setOnClickListener(new MainActivityClickListener(this, 3));
                                                                                        // button16, button13, button41, button72 and
                                                                                        // button45 each get both a click and a long-click
                                                                                        // listener. The long-click integers 0 to 4 are
                                                                                        // separate from the click integers.
                                                                                        binding.button51.setOnLongClickListener(new MainActivityLongClickListener(this, 0));
                                                                                        binding.button17.setOnClickListener(new MainActivityClickListener(this, 4));
                                                                                        binding.button31.setOnClickListener(new MainActivityClickListener(this, 5));
                                                                                        binding.button30.setOnClickListener(new MainActivityClickListener(this, 6));
                                                                                        binding.button1.setOnClickListener(new MainActivityClickListener(this, 7));
                                                                                        binding.button29.setOnClickListener(new MainActivityClickListener(this, 8));
                                                                                        binding.button16.setOnClickListener(new MainActivityClickListener(this, 9));
                                                                                        binding.button42.setOnClickListener(new MainActivityClickListener(this, 10));
                                                                                        binding.button42.setOnLongClickListener(new MainActivityLongClickListener(this, 1));
                                                                                        binding.button44.setOnClickListener(new MainActivityClickListener(this, 12));
                                                                                        binding.button44.setOnLongClickListener(new MainActivityLongClickListener(this, 2));
                                                                                        binding.button41.setOnClickListener(new MainActivityClickListener(this, 13));
                                                                                        binding.button41.setOnLongClickListener(new MainActivityLongClickListener(this, 3));
                                                                                        binding.button43.setOnClickListener(new MainActivityClickListener(this, 14));
                                                                                        binding.button43.setOnLongClickListener(new MainActivityLongClickListener(this, 4));
                                                                                        binding.button33.setOnClickListener(new MainActivityClickListener(this, 15));
                                                                                        binding.button34.setOnClickListener(new MainActivityClickListener(this, 16));
                                                                                        binding.button37.setOnClickListener(new MainActivityClickListener(this, 17));
                                                                                        binding.button36.setOnClickListener(new MainActivityClickListener(this, 19));
                                                                                        binding.button35.setOnClickListener(new MainActivityClickListener(this, 20));
                                                                                        // The check box shares the CheckedChangeHandler
                                                                                        // class with the four switches below. It uses 0 and
                                                                                        // the switches use 1 to 4.
                                                                                        binding.optionCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
                                                                                        // Only inputField gets a text watcher.
                                                                                        // secondInputField is only styled above and has no
                                                                                        // listener here.
                                                                                        binding.inputField.addTextChangedListener(new SearchTextWatcher(this, 0));
                                                                                        binding.button5.setOnClickListener(new MainActivityClickListener(this, 21));
                                                                                        binding.button6.setOnClickListener(new MainActivityClickListener(this, 22));
                                                                                        binding.button11.setOnClickListener(new MainActivityClickListener(this, 23));
                                                                                        binding.button7.setOnClickListener(new MainActivityClickListener(this, 24));
                                                                                        binding.button8.setOnClickListener(new MainActivityClickListener(this, 25));
                                                                                        binding.button9.setOnClickListener(new MainActivityClickListener(this, 26));
                                                                                        binding.button10.setOnClickListener(new MainActivityClickListener(this, 27));
                                                                                        binding.button13.setOnClickListener(new MainActivityClickListener(this, 29));
                                                                                        // The ActionClickListener2 codes are assigned out of
                                                                                        // numeric order across the buttons. Look up the code
                                                                                        // here, not by position, when tracing a button's
                                                                                        // action.
                                                                                        binding.button12.setOnClickListener(new ActionClickListener2(this, 0));
                                                                                        binding.button55.setOnClickListener(new ActionClickListener2(this, 1));
                                                                                        binding.button56.setOnClickListener(new ActionClickListener2(this, 2));
                                                                                        binding.button57.setOnClickListener(new ActionClickListener2(this, 3));
                                                                                        binding.button18.setOnClickListener(new ActionClickListener2(this, 4));
                                                                                        binding.button19.setOnClickListener(new ActionClickListener2(this, 5));
                                                                                        binding.button20.setOnClickListener(new ActionClickListener2(this, 6));
                                                                                        binding.button24.setOnClickListener(new ActionClickListener2(this, 7));
                                                                                        binding.button22.setOnClickListener(new ActionClickListener2(this, 8));
                                                                                        binding.button28.setOnClickListener(new ActionClickListener2(this, 10));
                                                                                        binding.button26.setOnClickListener(new ActionClickListener2(this, 11));
                                                                                        binding.button23.setOnClickListener(new ActionClickListener2(this, 12));
                                                                                        binding.button21.setOnClickListener(new ActionClickListener2(this, 13));
                                                                                        binding.button25.setOnClickListener(new ActionClickListener2(this, 14));
                                                                                        binding.button27.setOnClickListener(new ActionClickListener2(this, 15));
                                                                                        binding.button53.setOnClickListener(new ActionClickListener2(this, 16));
                                                                                        binding.button46.setOnClickListener(new ActionClickListener2(this, 17));
                                                                                        binding.button48.setOnClickListener(new ActionClickListener2(this, 18));
                                                                                        binding.button47.setOnClickListener(new ActionClickListener2(this, 19));
                                                                                        binding.button49.setOnClickListener(new ActionClickListener2(this, 21));
                                                                                        binding.button52.setOnClickListener(new ActionClickListener2(this, 22));
                                                                                        binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                                                                                        // The switches are wired in the order 3, 1, 0, 2 by
                                                                                        // binding name. Their handler integers run 1 to 4 in
                                                                                        // that same order.
                                                                                        binding.switch2.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
                                                                                        binding.switch4.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
                                                                                        binding.switch3.setOnCheckedChangeListener(new CheckedChangeHandler(this, 3));
                                                                                        binding.switch1.setOnCheckedChangeListener(new CheckedChangeHandler(this, 4));
                                                                                        binding.button32.setOnClickListener(new ActionClickListener2(this, 23));
                                                                                        binding.button15.setOnClickListener(new ActionClickListener2(this, 24));
                                                                                        binding.button2.setOnClickListener(new ActionClickListener2(this, 25));
                                                                                        binding.button54.setOnClickListener(new ActionClickListener2(this, 26));
                                                                                        binding.button58.setOnClickListener(new ActionClickListener2(this, 28));
                                                                                        // Registered after every view listener above has
                                                                                        // been set.
                                                                                        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this));
                                                                                        // Restore the session's paper source and output bin.
                                                                                        if (savedInstanceState != null) {
                                                                                            // getString returns null for a missing key, and that
                                                                                            // null is what the conversion receives. These keys
                                                                                            // must match the ones under which the state was
                                                                                            // saved.
                                                                                            String paperSourceName = savedInstanceState.getString("state_session_paper_source");
                                                                                            this.paperSource = ScaleMode.fromName(paperSourceName);
                                                                                            // The raw strings are restored as stored, without
                                                                                            // conversion. Each travels next to its enum value
                                                                                            // under its own key.
                                                                                            this.rawMediaSource = savedInstanceState.getString("state_session_raw_media_source");
                                                                                            String outputBinName = savedInstanceState.getString("state_session_output_bin");
                                                                                            this.outputBin = MediaSizeMode.fromName(outputBinName);
                                                                                            this.rawOutputBin = savedInstanceState.getString("state_session_raw_output_bin");
                                                                                        }
                                                                                        // The update calls run after the saved-state
                                                                                        // restore. Any of them that read paperSource or
                                                                                        // outputBin therefore see the restored values rather
                                                                                        // than the defaults.
                                                                                        updatePageFilterButtons();
                                                                                        updateCopyControls();
                                                                                        updateResolutionButtons();
                                                                                        updateSourceAndTray();
                                                                                        updateFiltersUi();
                                                                                        // This runs on every creation, including recreation,
                                                                                        // with false as its second argument. The cleanup
                                                                                        // preset is therefore not taken from the saved state
                                                                                        // here.
                                                                                        applyPreset(CleanupMode.PC_NATURAL, false);
                                                                                        LicenseManager manager = this.billingManager;
                                                                                        new WeakReference<>(this);
                                                                                        // The cached value is read straight from the license
                                                                                        // manager's preferences under this key. An absent
                                                                                        // key yields null.
                                                                                        String cachedDeviceId = manager.prefs.getString("cached_hw_device_hex10", null);
                                                                                        boolean noCachedDevice;
                                                                                        // The null test comes first, so StringsKt.isBlank is never
                                                                                        // called with null. A null value and a value for
                                                                                        // which isBlank returns true are both treated as no
                                                                                        // cached device.
                                                                                        if (cachedDeviceId != null && !StringsKt.isBlank(cachedDeviceId)) {
                                                                                            noCachedDevice = false;
                                                                                        } else {
                                                                                            noCachedDevice = true;
                                                                                        }
                                                                                        boolean hasCachedDevice = !noCachedDevice;
                                                                                        // With a cached device, an access state built from
                                                                                        // the cache is published synchronously, before the
                                                                                        // coroutine below is launched. Without one, nothing
                                                                                        // is published at this point.
                                                                                        if (!noCachedDevice) {
                                                                                            manager.accessState.update(manager.buildAccessState());
                                                                                        }
                                                                                        // The check time is stamped before the restore
                                                                                        // coroutine starts, so it records when the check
                                                                                        // began.
                                                                                        manager.lastCheckTime = System.currentTimeMillis();
                                                                                        // The restore runs in the manager's own scope, not
                                                                                        // the activity's. It receives whether a cached
                                                                                        // device was found and a reference to this activity.
                                                                                        BuildersKt.launch(manager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                                                                                new LicenseRestoreCoroutine(manager, hasCachedDevice, this, null));
                                                                                        // refreshQuotaUi runs after the license setup and
                                                                                        // before the banner update. updateStatusBanner reads
                                                                                        // the document field after that call, so it gets
                                                                                        // whatever refreshQuotaUi left there.
                                                                                        refreshQuotaUi();
                                                                                        updateStatusBanner(document);
                                                                                        updatePageIndicator();
                                                                                        // restoreSavedPrinter runs before the intent is
                                                                                        // handled. A printer restored here is already in
                                                                                        // place when handleIntent runs.
                                                                                        restoreSavedPrinter();
                                                                                        // The ternary passes intentHandledDefault (false)
                                                                                        // whenever savedInstanceState is non-null, so
                                                                                        // handleIntent is skipped on recreation.
                                                                                        boolean intentHandled = savedInstanceState == null ? handleIntent(getIntent())
                                                                                                : intentHandledDefault;
                                                                                        // Both tasks are launched in the scope returned for
                                                                                        // this activity and with the same dispatcher.
                                                                                        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(this);
                                                                                        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
                                                                                        // The cleanup task receives only whether the intent
                                                                                        // was handled in this creation. On recreation that
                                                                                        // value is always false.
                                                                                        BuildersKt.launch(lifecycleScope, ioDispatcher, CoroutineStart.DEFAULT, new DelayedCleanupTask(intentHandled, null));
                                                                                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), ioDispatcher, CoroutineStart.DEFAULT,
                                                                                                new LoadConverterMapTask(this, null));
                                                                                        // The only normal exit from onCreate. Anything added
                                                                                        // after the nesting runs only on the failure path.
                                                                                        return;
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full "package:type/entry" name of i. The message therefore
        // names the view in layout terms rather than as a raw integer, for example "Missing
        // required view with ID: <package>:id/<entry>".
        String s = contentView.getResources().getResourceName(i);
        String str = "Missing required view with ID: ".concat(s);
        // This throw is reached only when some lookup above returned null. A successful run always
        // leaves through the return inside the innermost block.
        throw new NullPointerException(str);
    }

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
        PreviewSession preview = this.previewController;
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
        LicenseManager billing = this.billingManager;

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
        PreviewSession preview = this.previewController;
        if (preview != null) {
            try {
                preview.resetTask.invoke();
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
        LicenseManager billing = this.billingManager;

        new WeakReference<>(this);
        long now = System.currentTimeMillis();

        // Restore requests are throttled to one per 10 s. Resumes at t and t+4000 ms start one
        // request, and a resume at t+10000 ms starts another. The timestamp is updated before the
        // launch, so quick repeat resumes don't stack requests.
        if (now - billing.lastCheckTime >= 10000L) {
            billing.lastCheckTime = now;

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

            PreviewSession preview = this.previewController;
            if (preview != null) {
                try {
                    preview.resetTask.invoke();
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

        LicenseManager billing = this.billingManager;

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

    public final void selectPaperSource(ScaleMode source, String rawValue) {
        this.paperSource = source;
        this.rawMediaSource = PrinterOptionUtils.resolvePaperSource(source, (Collection) this.mediaSourceOptions, rawValue);

        this.updateSourceAndTray();

        // Choosing a specific tray while using system printing triggers a warning toast; the
        // selection is still stored.
        if (source != ScaleMode.AUTO && this.transport == Transport.SYSTEM_PRINT) {
            Toast.makeText(this, this.getString(2131624602), 1).show();
        }

        ScreenViews views = this.binding;

        String label;
        // Branches on enum ordinal, so reordering ScaleMode constants changes which label each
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
                boolean zh = HashUtil.isLanguage("zh");
                String label_val = source.labelEn;

                // A custom IPP source shows its raw tray name in the label. Otherwise zh locales
                // get labelZh and others get labelEn.
                if (source == ScaleMode.CUSTOM_IPP_SOURCE && raw != null && !StringsKt.isBlank(raw)) {
                    String prefix = zh ? "\u7eb8\u76d8 (" : "Tray (";
                    label_val = HashUtil.wrap(prefix, raw, ")");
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
            trimmedName = HashUtil.wrap("Printer (", trimmedAddr, ")");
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

        int splitCount = pageLayout.fillMissingAnalyses().planPages(ImpositionMode.SPLIT_2_A4_SEQUENTIAL).size();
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
            doc = PdfMeta.copy(doc, 0, a3Analysis, null, null, null, null, null, 0, 4063);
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
        PdfRenderer2.clearCaches();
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
        PreviewSession helper = this.previewController;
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
            Job job = this.loadJob;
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
        builder.setPositiveButton(getString(2131624107), new DuplexOptionClickListener(this, pages, 2));
        builder.setNegativeButton(getString(2131624109), new DuplexOptionClickListener(this, pages, 3));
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
        this.isPrintDialogShown = true;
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
            this.isPrintDialogShown = false;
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
                    providers = PdfRenderer2.loadProviders(context);
                    if (!providers.isEmpty()) {
                        DocumentEnhancer.sentinel = providers;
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
        if (degreesCw == null && !applyToAll && doc.normalizedRotation(targetPage) == 0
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
                    boolean cleanForVirtual = isPrintable(i, showGhosts);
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
                                slicePeek = PdfRenderer2.peekNativePageSourceInfoSafe(doc.uri, vpage.sourcePageIndex);
                            } else {
                                slicePeek = null;
                            }
                            if (slicePeek == null || (slicePeek.pdfOrientCwFromExif % 360 + 360) % 360 == 0) {
                                String baseCacheKey = PdfRenderer2.buildSliceCacheKey(doc.uri, vpage);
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
                                            BitmapRenderer mem2 = (BitmapRenderer) DocumentEnhancer.lruCache.get(cacheKey);
                                            // SMART_OPTIMIZE entries are trusted as they are.
                                            // CLEAN_WATERMARK entries count only when their
                                            // orientation was actually determined.
                                            if (mem2 != null && (candidate == ScanFilterMode.SMART_OPTIMIZE || mem2.diagnosis.watermarkRemoved)) {
                                                natural = DocumentEnhancer.isValidRotation(mem2.diagnosis.appliedOrientCw);
                                                break lookup;
                                            }
                                            EncodedPage mem1 = (EncodedPage) DocumentEnhancer.largeCache.get(cacheKey);
                                            if (mem1 != null && (candidate == ScanFilterMode.SMART_OPTIMIZE || mem1.diagnosis.watermarkRemoved)) {
                                                natural = DocumentEnhancer.isValidRotation(mem1.diagnosis.appliedOrientCw);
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

        List updatedPages = PdfRenderer2.applyPageRotations(doc.uri, vpages, updatedOverrides, doc.sourcePageSizes, updatedZeroSet);
        int newPageCount = updatedPages.size();
        // The page count is stored as at least 1, even if the rotated page list comes back empty.
        PdfMeta updatedDoc = PdfMeta.copy(doc, newPageCount < 1 ? 1 : newPageCount, null, null, updatedPages, null, updatedOverrides, updatedZeroSet, 0, 2427);
        this.document = updatedDoc;
        this.pdfRenderer.updateDocument(updatedDoc);

        this.updateEditButtons();

        // The result is read from the rebuilt document, so it reflects what applyPageRotations
        // produced.
        int resultRotation = updatedDoc.normalizedRotation(targetPage);
        if (refreshPreview) {
            this.showPage(0);
            PreviewSession helper = this.previewController;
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

            Job job = this.loadJob;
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
        PreviewSession helper = this.previewController;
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

    public final void showUserFontsDialog() {
        HashMap styleCache = DocumentConverter.styleCache;
        // The font index is loaded before fontFiles is read below.
        DocumentConverter.loadFontIndex(this);
        // Group the known font names by the file that provides them
        LinkedHashMap fontsByFile = new LinkedHashMap<>();
        // fontFiles is read while holding DocumentConverter.lock, so the whole grouping pass sees
        // the map under that one lock.
        synchronized (DocumentConverter.lock) {
            for (Map.Entry entry : (Set<Map.Entry>) (Set) DocumentConverter.fontFiles.entrySet()) {
                String fontName = (String) entry.getKey();
                String fileName = (String) entry.getValue();
                Object names = fontsByFile.get(fileName);
                if (names == null) {
                    names = new ArrayList<>();
                    fontsByFile.put(fileName, names);
                }
                ((List) names).add(fontName);
            }
        }
        // Imported user fonts are stored as "user_<name>" files in the fonts folder
        File fontsDir = new File(getFilesDir(), "fonts");
        if (fontsDir.exists()) {
            File[] files = fontsDir.listFiles();
            // listFiles can return null on an I/O error, in which case no user fonts are added.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        if (StringsKt.startsWith(name, "user_", true)) {
                            String fileName = file.getName();
                            String[] names = new String[1];
                            names[0] = StringsKt.substringBeforeLast(StringsKt.removePrefix(file.getName(), "user_"), '.', StringsKt.removePrefix(file.getName(), "user_"));
                            // putIfAbsent keeps the indexed names for a user file already grouped
                            // above; the name taken from the file name is used only for files the
                            // index lacks.
                            fontsByFile.putIfAbsent(fileName, CollectionsKt.mutableListOf(names));
                        }
                    }
                }
            }
        }
        ArrayList fonts = new ArrayList<>(fontsByFile.size());
        for (Map.Entry entry : (Set<Map.Entry>) fontsByFile.entrySet()) {
            String fileName = (String) entry.getKey();
            List names = CollectionsKt.distinct((List) entry.getValue());
            fonts.add(new Pair(fileName, names));
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getString(2131624237));
        if (fonts.isEmpty()) {
            builder.append(getString(2131624239));
        } else {
            builder.append(getString(2131624240, Integer.valueOf(fonts.size())));
            int index = 0;
            for (Object o : fonts) {
                // Numbering in the message starts at 1.
                int number = index + 1;
                Pair font = (Pair) o;
                String fileName = (String) font.getFirst();
                List names = (List) font.getSecond();
                String displayFile = StringsKt.removePrefix(fileName, "user_");
                // At most three font names per file are listed
                builder.append(number + ". " + CollectionsKt.joinToString(CollectionsKt.take(names, 3), " / ", "", "", -1, "...", null) + " (" + displayFile + ")\n");
                index = number;
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String title = getString(2131624238);
        dialog.setTitle(title);
        String text = builder.toString();
        String message = StringsKt.trim(text).toString();
        dialog.setMessage(message);
        String positiveText = getString(2131624236);
        DialogActionListener positiveListener = new DialogActionListener(this, 2);
        dialog.setPositiveButton(positiveText, positiveListener);
        String negativeText = getString(2131624001);
        dialog.setNegativeButton(negativeText, null);
        // The clear action is offered only when at least one font file was found; an empty list
        // shows a separate message instead.
        if (!fonts.isEmpty()) {
            String clearText = getString(2131624235);
            DialogActionListener clearListener = new DialogActionListener(this, 3);
            dialog.setNeutralButton(clearText, clearListener);
        }
        dialog.show();
    }

    /**
     * Applies the printer of the list whose address is key, as picking its row in the scan list
     * does; a key that no printer in the list has changes nothing.
     */
    public final void selectPrinter(String key, List printers) {
        for (Object item : printers) {
            DiscoveredPrinter printer = (DiscoveredPrinter) item;
            if (printer.ip.equals(key)) {
                binding.switch1.setChecked(printer.isDemo);
                setPrinter(printer.ip, printer.name, printer.transport, printer.ippPath, printer.supportsDuplex,
                        printer.supportedMediaSources, printer.supportedOutputBins);
                return;
            }
        }
    }
}
