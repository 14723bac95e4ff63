package com.zallevex.brotherprint.ui;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.compat.ApiHelper30;
import app.compat.ApiHelper33;
import app.convert.MappingFunction;
import app.convert.PdfMeta;
import app.convert.ScanFilterMode;
import app.preview.CleanupMode;
import app.preview.CrashLogHandler;
import app.preview.OpenSelectedFilesTask;
import app.preview.PageRange2;
import app.printer.ConfigReader;
import app.printer.PrintController;
import app.printing.PrinterUtils;
import app.support.ActivityHelper;

import com.zallevex.brotherprint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import ui.binding.ScreenViews;

public final class MainActivity extends AppCompatActivity {
    private static final int APP_VERSION_CODE = 109;
    private static final long BUILD_EPOCH_MS = 1796059834000L;
    private static final int TRACE_BUFFER_SIZE = 8192;
    private static final int TRACE_LIMIT = 131072;
    public static volatile boolean crashReportingStarted;
    public PdfMeta document;
    public Job exportJob;
    public Job importJob;
    public Bitmap previewBitmap;
    public Job previewJob;
    public ScreenViews binding;
    public boolean busy;
    public ActivityHelper controller;
    public String fileName;
    public boolean isColorSupported;
    public long documentVersion;
    public String printerAddress = "";
    public String printerModel = "";
    public int currentPage;
    public CleanupMode colorMode = CleanupMode.PC_NATURAL;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet();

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
        if (!this.isColorSupported) {
            ScreenViews screenViews2 = this.binding;
            if (screenViews2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (!screenViews2.switch1.isChecked()) {
                ConcurrentHashMap concurrentHashMap = PrintController.cache;
                if (!PrinterUtils.isBlockedHost(address)) {
                    List list = ConfigReader.IPP_PATHS;
                    if (!ConfigReader.isDuplexModel(this.printerModel)) {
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
        screenViews5.button38.setText(summary);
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
}
