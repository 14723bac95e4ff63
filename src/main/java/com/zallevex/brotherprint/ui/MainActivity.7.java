package com.zallevex.brotherprint.ui;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activation.DismissListener;
import app.activation.ScopeFailureHandler;

import app.convert.ImpositionMode;
import app.convert.ManualPageSplitConfig;
import app.convert.PageAnalysis;
import app.convert.PageContentBounds;
import app.convert.PageLayout;
import app.convert.PdfMeta;
import app.convert.VirtualPageSlice;

import app.preview.CropView;
import app.preview.DismissClickListener;
import app.preview.InsetsPaddingListener2;
import app.preview.MainActivityCallback;
import app.preview.PageActionClickListener;
import app.preview.PageNavigationClickListener;
import app.preview.PageRenderFunction;
import app.preview.SelectionUpdateCallback;
import app.preview.StartPrintClickListener;

import app.render.PageUtils;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import com.google.android.material.button.MaterialButton;

import kotlin.coroutines.CoroutineContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;



import androidx.core.view.ViewCompat;

public final class MainActivity extends AppCompatActivity {
    public static volatile boolean crashReportingStarted;
    public final LinkedHashMap bitmapCache = new LinkedHashMap();
    public Dialog alertDialog;
    public long documentVersion;
    public AlertDialog progressDialog;
    public String rawMediaSource;
    public int currentPage;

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
        CoroutineScope coroutineScopeHolder = CoroutineScopeKt.CoroutineScope(jobContext.plus(new ScopeFailureHandler(handlerKey, 1)));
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
                            PageAnalysis analysis = (PageAnalysis) CollectionsKt.getOrNull(pageAnalyses, i);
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
}
