package com.zallevex.brotherprint.ui;

import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.Packed1BitPage;
import app.convert.ScanFilterMode;

import app.preview.ActionClickListener;
import app.preview.ActionLongClickListener;
import app.preview.ActivityAction;
import app.preview.ButtonUpdateAction;
import app.preview.DismissClickListener;
import app.preview.DismissCleanup;
import app.preview.InsetsPaddingListener;
import app.preview.MainActivityCallback;
import app.preview.PageStepClickListener;
import app.preview.PageSwipeAction;
import app.preview.PreviewDialogUpdater;
import app.preview.PreviewRefreshAction;
import app.preview.PreviewRenderCallback;
import app.preview.PreviewResetTask;
import app.preview.PreviewToggleClickListener;
import app.preview.PrintJobConfig;
import app.preview.RenderHighResPageTask;

import app.printer.PrintStageMapper;
import app.printer.PrinterUiAction;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Ref;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import app.render.PageUtils;

import session.PreviewSession;

import kotlin.text.StringsKt;

import androidx.core.view.ViewCompat;

import ui.binding.ScreenViews;

import widgets.ViewActionListener;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds the loaded document, the current page and the print settings. copies starts at 1,
 * resolution at 600 DPI and the filter at ORIGINAL.
 */
public final class MainActivity extends AppCompatActivity {

    public Uri documentUri;
    public PdfMeta document;
    public int currentPage;
    public Bitmap previewBitmap;
    public Job conversionJob;
    public Job loadJob;
    public Job previewJob;
    public Job renderJob;
    public String warningText;
    public PreviewSession previewSession;
    public Dialog errorDialog;
    public AlertDialog confirmDialog;
    public ScreenViews binding;
    public int copies = 1;
    public final LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    public PrintDpi resolution = PrintDpi.DPI_600;
    public ScanFilterMode filterMode = ScanFilterMode.ORIGINAL;
    public boolean showPrintOutput = true;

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
        PreviewSession session = previewSession;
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
        int rotation = selectedRotation();
        boolean autoCrop = binding.autoCropSwitch.isChecked();
        boolean enhance = binding.enhanceSwitch.isChecked();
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
        int pageRotation = rotationForPage(pageIndex, rotation);
        boolean pageAutoCrop = isAutoCropForPage(pageIndex, autoCrop);
        boolean pageEnhance = isEnhanceForPage(pageIndex, enhance);
        ScanFilterMode pageMode = filterModeForPage(pageIndex, mode);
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
        Packed1BitPage packedPage = findPackedPage(this, mode, dpi, rotation, autoCrop, enhance, document.uri, pageIndex, showOutput);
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
        ActivityAction allPagesAction = pageCount > 1 && needsProcessing != 0 ? new ActivityAction(this, 1) : null;
        ActivityAction allPagesApplyAction;
        if (pageCount > 1 && needsProcessing != 0) {
            allPagesApplyAction = new ActivityAction(this, 2);
        } else {
            allPagesApplyAction = null;
        }
        PrintStageMapper stageMapper = new PrintStageMapper(this, rotation, 2);
        ActivityAction primaryAction = new ActivityAction(this, 3);
        PrinterUiAction uiAction = new PrinterUiAction(1, this);
        MainActivityCallback renderCallback = new MainActivityCallback(this, 0);
        PrintJobConfig jobConfig = new PrintJobConfig(this, document, mode, autoCrop, enhance, rotation, pageIndex, dpi);
        ActivityAction refreshAction = new ActivityAction(this, 4);
        ActivityAction toggleAction = new ActivityAction(this, 5);
        MainActivityCallback cleanupCallback = new MainActivityCallback(this, 1);
        String docTitle = document.title;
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
            PageUtils.refreshControls(pageRef, titleView, this, docTitle, pageCountRef, subtitleView, toggleButton, shownOutputRef, pageLabel, prevButton, nextButton, dpiLabel, stageMapper, rotation, actionButton, primaryAction,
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
        previewSession = newSession;
        // A cache hit still gets a full render when the cached bitmap is under 1900 px wide, or
        // when the source view is shown and no packed page was found. The check only runs on a
        // hit, so bitmap is non-null here. The job is stored in previewJob, so the next
        // showPreview cancels it.
        if (fromCache != 0 && (bitmap.getWidth() < 1900 || !showOutput && packedPage == null)) {
            ScanFilterMode taskMode = filterModeForPage(pageIndex, mode);
            boolean taskAutoCrop = isAutoCropForPage(pageIndex, autoCrop);
            boolean taskEnhance = isEnhanceForPage(pageIndex, enhance);
            int taskRotation = rotationForPage(pageIndex, rotation);
            // The job runs in the activity's lifecycle scope, so it is cancelled when the activity
            // is destroyed.
            previewJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new RenderHighResPageTask(this, document, pageIndex, taskRotation, taskAutoCrop, taskEnhance, taskMode, showOutput, dpi, mode, rotation, autoCrop, enhance, null));
        }
    }
}
