package app.render;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import app.calls.HomeGatewayRelay;
import app.calls.PairingCodec;
import app.calls.SavedRemoteGateway;
import app.convert.ContentBounds;
import app.convert.DownsampledPageInk;
import app.convert.NormalizedCropRect;
import app.convert.Packed1BitPage;
import app.convert.PageContentBounds;
import app.convert.PageSelection;
import app.convert.ParseResult;
import app.preview.BitmapLoadCallback;
import app.preview.PreviewRenderCallback;
import app.preview.BitmapReadyCallback;
import app.preview.ButtonUpdateAction;
import app.preview.ConnectCallback;
import app.preview.CropView;
import app.preview.PagePreviewTask;
import app.preview.PageRenderAction;
import app.preview.PageRenderFunction;
import app.preview.PreviewPageLoad;
import app.preview.PreviewRefreshTask;
import app.preview.PreviewRetryTask;
import app.preview.PrintJobConfig;
import app.preview.PrinterItemClickListener;
import app.preview.RemoteConnectJob;
import app.preview.TileBitmapLoader;
import app.printer.Transport;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.core.render.PageRangeParser;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Helpers of the screen's dialogs: the full-screen page preview (controls, page renders and their
 * caches, neighbour prefetch, page steps), the manual split dialog (page steps, boxes, counts),
 * the remote-print pairing dialog (tabs, saved codes, the shared printer) and the page-range
 * parser.
 *
 * <p>Preview caches are keyed by {@link #pageKey(int, boolean)}: one entry per page and per view
 * (print output or source). The per-dialog maps hold, per key: {@code jobs} the running render
 * Job, {@code keys} its request token, {@code sizes} the callbacks waiting for the page,
 * {@code states} the callbacks waiting for a failure, {@code bounds} whether it is a prefetch.
 */
public final class PageUtils {
    /** Neighbour prefetch starts this long after a page settles, so fast paging renders nothing extra. */
    public static final long PREFETCH_DELAY_MS = 350L;
    /** Rendered pages kept per dialog besides the shown page and its two neighbours. */
    public static final int PREVIEW_CACHE_PAGES = 5;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PageUtils() {
    }

    // ---------------------------------------------------------------- keys and small UI helpers

    public static String pageKey(int page, boolean output) {
        return page + (output ? ":out" : ":src");
    }

    /** Key of a split-dialog page rendered at one rotation. */
    public static String cacheKey(int page, int rotation) {
        return page + "@" + rotation;
    }

    public static int dp(int value, float density) {
        return Math.round(value * density);
    }

    public static void applyButtonPadding(float density, MaterialButton button, float horizontalDp) {
        button.setAllCaps(false);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        int horizontal = Math.round(horizontalDp * density);
        button.setPadding(horizontal, 0, horizontal, 0);
        button.setCornerRadius(Math.round(9.0f * density));
    }

    public static MaterialButton createFilledButton(Context context, float density, String text, String color) {
        MaterialButton button = new MaterialButton(context, null);
        button.setText(text);
        button.setTextSize(12.5f);
        applyButtonPadding(density, button, 10.0f);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
        button.setTextColor(Color.WHITE);
        return button;
    }

    /** A chip-like label of the relay-node row. */
    public static TextView createLabel(Context context, float density, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(12.0f);
        label.setMaxLines(1);
        label.setGravity(17);
        label.setPadding(dp(12, density), dp(6, density), dp(12, density), dp(6, density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(6, density));
        label.setLayoutParams(params);
        return label;
    }

    /**
     * Marks the relay node in use: the one picked in the dialog, or "Default" (index -1) while the
     * fastest node is chosen by round-trip time.
     */
    public static void styleOptions(Context context, List pairs, float density) {
        int selected = HomeGatewayRelay.selectedNodeIndex;
        for (Object item : pairs) {
            Pair pair = (Pair) item;
            boolean on = ((Number) pair.getFirst()).intValue() == selected;
            TextView label = (TextView) pair.getSecond();
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(14, density));
            background.setColor(Color.parseColor(on ? "#2563EB" : "#F1F5F9"));
            background.setStroke(dp(1, density), Color.parseColor(on ? "#2563EB" : "#CBD5E1"));
            label.setBackground(background);
            label.setTextColor(on ? Color.WHITE : Color.parseColor("#334155"));
        }
    }

    /** How remote printing works, for the banner and the help buttons. */
    public static void showHelp(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.remote_help))
                .setMessage(context.getString(R.string.remote_help_text))
                .setPositiveButton(context.getString(R.string.button_ok), null)
                .show();
    }

    // ---------------------------------------------------------------- page ranges

    /** Resolves a page selection against the document, through core PageRangeParser. */
    public static ParseResult parsePageSelection(PageSelection selection, int totalPages, int currentPage, String customText, boolean reverseEvenPages) {
        PageRangeParser.ParseResult result = PageRangeParser.INSTANCE.resolvePages(
                PageRangeParser.RangeMode.valueOf(selection.name()), totalPages, currentPage, customText, reverseEvenPages);
        return new ParseResult(result.getValid(), result.getPageIndices(), result.getHumanSummary());
    }

    // ---------------------------------------------------------------- full-screen preview: controls

    private static int rotationOf(Function1 rotationOfPage, int page) {
        Object value = rotationOfPage.invoke(page);
        int degrees = value instanceof Number ? ((Number) value).intValue() : 0;
        return (degrees % 360 + 360) % 360;
    }

    /** "600 DPI · threshold 146", plus "Original" while the source is shown. */
    public static String buildSubtitle(Ref.BooleanRef output, Context context, String dpiLabel, Function1 thresholdOfPage, Ref.IntRef page, int threshold) {
        Object value = thresholdOfPage.invoke(page.element);
        int pageThreshold = value instanceof Number ? ((Number) value).intValue() : threshold;
        StringBuilder text = new StringBuilder(dpiLabel);
        text.append(" \u00b7 ").append(context.getString(R.string.preview_threshold, pageThreshold));
        if (!output.element) {
            text.append(" \u00b7 ").append(context.getString(R.string.filter_original));
        }
        return text.toString();
    }

    /** The rotate button: a quarter turn on tap, a reset on long press; violet while the page is turned. */
    public static void configureActionButton(MaterialButton button, Function1 rotationOfPage, Ref.IntRef page, Context context) {
        int degrees = rotationOf(rotationOfPage, page.element);
        button.setText(degrees == 0 ? "\u21bb 90\u00b0" : "\u21bb " + degrees + "\u00b0");
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(degrees == 0 ? "#334155" : "#7C3AED")));
    }

    /**
     * The per-page filter button: whether the filter (modeLabel) applies to the shown page. Both
     * the button and its query are absent for a single page or the original filter.
     */
    public static void configureFilterButton(MaterialButton button, Function1 pageIncluded, Ref.IntRef page, String modeLabel, Context context) {
        if (button == null || pageIncluded == null) {
            return;
        }
        boolean included = Boolean.TRUE.equals(pageIncluded.invoke(page.element));
        button.setText((included ? "\u2713 " : "\u25cb ") + modeLabel);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(included ? "#059669" : "#334155")));
    }

    /**
     * Title, subtitle, view toggle, page label and buttons of the preview dialog for the requested
     * page and view. While loading, the page label ends in an ellipsis and the view toggle waits.
     */
    public static void updatePageControls(Ref.IntRef page, TextView titleView, Context context, String docTitle, Ref.IntRef pageCount,
            TextView subtitleView, MaterialButton toggleButton, Ref.BooleanRef output, TextView pageLabel, MaterialButton prevButton,
            MaterialButton nextButton, String dpiLabel, Function1 thresholdOfPage, int threshold, MaterialButton actionButton,
            Function1 primaryAction, MaterialButton allPagesButton, Function1 allPagesAction, String modeLabel, boolean loading) {
        int current = page.element;
        int count = pageCount.element;
        titleView.setText(context.getString(R.string.preview_title, docTitle, current + 1, count));
        subtitleView.setText(buildSubtitle(output, context, dpiLabel, thresholdOfPage, page, threshold));
        toggleButton.setText(context.getString(output.element ? R.string.preview_show_source : R.string.preview_show_output));
        toggleButton.setEnabled(!loading);
        String label = context.getString(R.string.preview_page_of, current + 1, count);
        pageLabel.setText(loading ? label + " \u2026" : label);
        prevButton.setEnabled(current > 0);
        nextButton.setEnabled(current < count - 1);
        configureActionButton(actionButton, primaryAction, page, context);
        configureFilterButton(allPagesButton, allPagesAction, page, modeLabel, context);
    }

    // ---------------------------------------------------------------- full-screen preview: caches

    private static boolean usable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Gives the view the cached neighbours of the requested page, so a swipe slides them in, and
     * allows a swipe only towards a page that exists.
     */
    public static void showCachedPreview(ZoomablePreviewView view, Ref.IntRef page, Ref.IntRef pageCount, LinkedHashMap bitmaps, Ref.BooleanRef output) {
        int current = page.element;
        Bitmap prev = (Bitmap) bitmaps.get(pageKey(current - 1, output.element));
        Bitmap next = (Bitmap) bitmaps.get(pageKey(current + 1, output.element));
        view.setPrevPageBitmap(current > 0 && usable(prev) ? prev : null);
        view.setNextPageBitmap(current < pageCount.element - 1 && usable(next) ? next : null);
        view.setCanSwipePrev(current > 0);
        view.setCanSwipeNext(current < pageCount.element - 1);
    }

    /**
     * Keeps a rendered page. Past {@link #PREVIEW_CACHE_PAGES} entries the oldest page away from the
     * requested one and its neighbours is dropped (not recycled: the view may still draw it).
     */
    public static void storeBitmap(LinkedHashMap bitmaps, Ref.IntRef page, Ref.BooleanRef output, LinkedHashMap packed, int pageIndex,
            boolean pageOutput, Bitmap bitmap, Packed1BitPage packedPage) {
        String key = pageKey(pageIndex, pageOutput);
        bitmaps.remove(key);
        bitmaps.put(key, bitmap);
        if (packedPage != null) {
            packed.put(key, packedPage);
        } else {
            packed.remove(key);
        }
        int current = page.element;
        List keep = java.util.Arrays.asList(pageKey(current, output.element), pageKey(current - 1, output.element), pageKey(current + 1, output.element));
        Iterator iterator = bitmaps.keySet().iterator();
        while (bitmaps.size() > PREVIEW_CACHE_PAGES + keep.size() && iterator.hasNext()) {
            Object victim = iterator.next();
            if (!keep.contains(victim)) {
                iterator.remove();
                packed.remove(victim);
            }
        }
    }

    private static void forget(HashMap jobs, HashMap keys, HashMap sizes, HashMap bounds, HashMap states, Object key) {
        jobs.remove(key);
        keys.remove(key);
        sizes.remove(key);
        bounds.remove(key);
        states.remove(key);
    }

    /** Stops the neighbour prefetch: its pending start and the page it is rendering. */
    public static void resetState(Ref.ObjectRef prefetchJob, Ref.ObjectRef pendingPrefetch) {
        Object job = prefetchJob.element;
        if (job instanceof Job) {
            ((Job) job).cancel((CancellationException) null);
        }
        prefetchJob.element = null;
        Object task = pendingPrefetch.element;
        if (task instanceof Runnable) {
            MAIN.removeCallbacks((Runnable) task);
        }
        pendingPrefetch.element = null;
    }

    /**
     * Before another page or view is requested: stops the prefetch and drops every render in flight
     * that is only a prefetch, except the page now wanted (or that one too when dropCurrent).
     */
    public static void clearPageState(HashMap jobs, HashMap keys, HashMap sizes, HashMap bounds, HashMap states, Ref.ObjectRef prefetchJob,
            Ref.ObjectRef pendingPrefetch, int page, boolean output, boolean dropCurrent) {
        resetState(prefetchJob, pendingPrefetch);
        String wanted = pageKey(page, output);
        for (Object key : new ArrayList(jobs.keySet())) {
            boolean current = wanted.equals(key);
            if ((current && dropCurrent) || (!current && Boolean.TRUE.equals(bounds.get(key)))) {
                ((Job) jobs.get(key)).cancel((CancellationException) null);
                forget(jobs, keys, sizes, bounds, states, key);
            }
        }
    }

    // ---------------------------------------------------------------- full-screen preview: rendering

    /**
     * Renders one page of the dialog in the given view, or hands the cached one at once. A page
     * already being rendered gets the callbacks added; a prefetch asked for by the user stops
     * being a prefetch. The source view needs the packed page as well.
     */
    public static void requestPageRender(LinkedHashMap bitmaps, LinkedHashMap packed, HashMap jobs, HashMap sizes, HashMap keys, HashMap states,
            HashMap bounds, Ref.LongRef tokens, PrintJobConfig config, Dialog dialog, Ref.IntRef page, Ref.BooleanRef output, int pageIndex,
            boolean pageOutput, boolean prefetch, Function0 onFailure, Function2 onLoaded) {
        String key = pageKey(pageIndex, pageOutput);
        Bitmap cached = (Bitmap) bitmaps.get(key);
        Packed1BitPage cachedPacked = (Packed1BitPage) packed.get(key);
        if (usable(cached) && (pageOutput || cachedPacked != null)) {
            onLoaded.invoke(cached, cachedPacked);
            return;
        }
        if (jobs.containsKey(key)) {
            ((List) sizes.get(key)).add(onLoaded);
            ((List) states.get(key)).add(onFailure);
            if (!prefetch) {
                bounds.put(key, Boolean.FALSE);
            }
            return;
        }
        long token = ++tokens.element;
        ArrayList waiting = new ArrayList();
        waiting.add(onLoaded);
        ArrayList failing = new ArrayList();
        failing.add(onFailure);
        keys.put(key, token);
        sizes.put(key, waiting);
        states.put(key, failing);
        bounds.put(key, prefetch);
        BitmapLoadCallback delivery = new BitmapLoadCallback(keys, key, token, bitmaps, jobs, bounds, sizes, states, dialog, pageIndex, pageOutput,
                page, output, packed);
        Function0 failure = () -> {
            Object current = keys.get(key);
            if (current instanceof Long && (Long) current == token) {
                List failed = (List) states.get(key);
                forget(jobs, keys, sizes, bounds, states, key);
                if (dialog.isShowing() && failed != null) {
                    for (Object callback : failed) {
                        ((Function0) callback).invoke();
                    }
                }
            }
            return Unit.INSTANCE;
        };
        Job job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(config.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new PreviewPageLoad(config, pageIndex, pageOutput, delivery, failure));
        // A render that finished inside launch has already forgotten its key.
        if (keys.get(key) instanceof Long && (Long) keys.get(key) == token) {
            jobs.put(key, job);
        }
    }

    /**
     * After a page settles: prefetches its neighbours in the same view, one after the other, once
     * the page has stayed for {@link #PREFETCH_DELAY_MS}. AI optimize renders too slowly to render
     * pages nobody asked for, so it prefetches nothing.
     */
    public static void startPrefetch(Ref.BooleanRef output, boolean prefetchAllowed, Ref.ObjectRef prefetchJob, LinearLayout root,
            ZoomablePreviewView view, Ref.IntRef page, Ref.IntRef pageCount, LinkedHashMap bitmaps, HashMap jobs, HashMap keys, HashMap sizes,
            HashMap bounds, HashMap states, Ref.ObjectRef pendingPrefetch, Dialog dialog, LinkedHashMap packed, Ref.LongRef tokens,
            PrintJobConfig config, int pageIndex) {
        resetState(prefetchJob, pendingPrefetch);
        if (!prefetchAllowed || !dialog.isShowing()) {
            return;
        }
        PagePreviewTask task = new PagePreviewTask(pendingPrefetch, dialog, page, pageIndex, output, output.element, pageCount, bitmaps, view, packed,
                jobs, keys, sizes, bounds, states, tokens, config);
        pendingPrefetch.element = task;
        MAIN.postDelayed(task, PREFETCH_DELAY_MS);
    }

    /**
     * One step of the prefetch chain of {@code page}: renders {@code pages[index]} and goes on with
     * the next one when it is in (or failed), while the dialog still shows that page and view.
     */
    public static void scheduleNextPage(int pageIndex, int index, PrintJobConfig config, Dialog dialog, ZoomablePreviewView view, ArrayList pages,
            HashMap jobs, HashMap keys, HashMap sizes, HashMap bounds, HashMap states, LinkedHashMap bitmaps, LinkedHashMap packed,
            Ref.BooleanRef output, Ref.IntRef page, Ref.IntRef pageCount, Ref.LongRef tokens, boolean pageOutput) {
        if (!dialog.isShowing() || page.element != pageIndex || output.element != pageOutput || index < 0 || index >= pages.size()) {
            return;
        }
        int target = ((Number) pages.get(index)).intValue();
        requestPageRender(bitmaps, packed, jobs, sizes, keys, states, bounds, tokens, config, dialog, page, output, target, pageOutput, true,
                new PreviewRetryTask(index, pageIndex, config, dialog, view, pages, jobs, keys, sizes, bounds, states, bitmaps, packed, output, page,
                        pageCount, tokens, pageOutput),
                new PreviewRefreshTask(pageIndex, index, config, dialog, view, pages, jobs, keys, sizes, bounds, states, bitmaps, packed, output, page,
                        pageCount, tokens, pageOutput));
    }

    /**
     * Steps the preview dialog to {@code target}: the activity's page follows, a cached page shows
     * at once (sliding in unless a swipe already moved it), any other is rendered while the
     * controls show it loading; a failed render goes back to the page shown before.
     */
    public static void showPage(ZoomablePreviewView view, Ref.IntRef pageCount, Context context, Ref.IntRef page, Function0 stopActivityPreview,
            Function1 onPageChanged, Ref.BooleanRef output, LinkedHashMap bitmaps, LinkedHashMap packed, Ref.IntRef shownPage,
            Ref.BooleanRef shownOutput, TextView titleView, String docTitle, TextView subtitleView, MaterialButton toggleButton, TextView pageLabel,
            MaterialButton prevButton, MaterialButton nextButton, String dpiLabel, Function1 thresholdOfPage, int threshold,
            MaterialButton actionButton, Function1 primaryAction, MaterialButton allPagesButton, Function1 allPagesAction, String modeLabel,
            boolean prefetchAllowed, Ref.ObjectRef prefetchJob, LinearLayout root, HashMap jobs, HashMap keys, HashMap sizes, HashMap bounds,
            HashMap states, Ref.ObjectRef pendingPrefetch, Dialog dialog, Ref.LongRef tokens, PrintJobConfig config, int target) {
        boolean swiped = view.hasPendingSwipe;
        view.hasPendingSwipe = false;
        if (target < 0 || target >= pageCount.element || !dialog.isShowing()) {
            return;
        }
        stopActivityPreview.invoke();
        // A page before the current one slides in from the left (positive), a later one from the right.
        int direction = swiped || target == page.element ? 0 : (target < page.element ? 1 : -1);
        page.element = target;
        onPageChanged.invoke(target);
        boolean pageOutput = output.element;
        clearPageState(jobs, keys, sizes, bounds, states, prefetchJob, pendingPrefetch, target, pageOutput, false);
        String key = pageKey(target, pageOutput);
        Bitmap cached = (Bitmap) bitmaps.get(key);
        Packed1BitPage cachedPacked = (Packed1BitPage) packed.get(key);
        if (usable(cached) && (pageOutput || cachedPacked != null)) {
            shownPage.element = target;
            shownOutput.element = pageOutput;
            showCachedPreview(view, page, pageCount, bitmaps, output);
            updatePageControls(page, titleView, context, docTitle, pageCount, subtitleView, toggleButton, output, pageLabel, prevButton, nextButton,
                    dpiLabel, thresholdOfPage, threshold, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, false);
            view.setPageAnimated(cached, direction, cachedPacked);
            startPrefetch(output, prefetchAllowed, prefetchJob, root, view, page, pageCount, bitmaps, jobs, keys, sizes, bounds, states,
                    pendingPrefetch, dialog, packed, tokens, config, target);
            return;
        }
        updatePageControls(page, titleView, context, docTitle, pageCount, subtitleView, toggleButton, output, pageLabel, prevButton, nextButton,
                dpiLabel, thresholdOfPage, threshold, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, true);
        requestPageRender(bitmaps, packed, jobs, sizes, keys, states, bounds, tokens, config, dialog, page, output, target, pageOutput, false,
                new PageRenderAction(page, target, output, pageOutput, shownPage, pageCount, shownOutput, onPageChanged, view, bitmaps, titleView,
                        context, docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, thresholdOfPage, threshold,
                        actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel),
                new BitmapReadyCallback(dialog, page, target, output, pageOutput, shownPage, shownOutput, view, direction, pageCount, bitmaps,
                        titleView, context, docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel, thresholdOfPage,
                        threshold, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, prefetchAllowed, prefetchJob, root, jobs,
                        keys, sizes, bounds, states, pendingPrefetch, packed, tokens, config));
    }

    /**
     * The shown page changed how it renders (a rotation, the per-page filter): both views of it are
     * dropped and it is rendered again, fitted, in the requested view.
     */
    public static void showPrintOptions(int threshold, Function1 thresholdOfPage, Function1 primaryAction, Function1 allPagesAction,
            PrintJobConfig config, Dialog dialog, LinearLayout root, TextView titleView, TextView subtitleView, TextView pageLabel,
            MaterialButton toggleButton, MaterialButton prevButton, MaterialButton nextButton, MaterialButton actionButton,
            MaterialButton allPagesButton, Context context, ZoomablePreviewView view, String docTitle, String dpiLabel, String modeLabel,
            HashMap jobs, HashMap keys, HashMap sizes, HashMap bounds, HashMap states, LinkedHashMap bitmaps, LinkedHashMap packed,
            Ref.BooleanRef output, Ref.BooleanRef shownOutput, Ref.IntRef page, Ref.IntRef pageCount, Ref.IntRef shownPage, Ref.LongRef tokens,
            Ref.ObjectRef prefetchJob, Ref.ObjectRef pendingPrefetch, boolean prefetchAllowed) {
        int current = page.element;
        boolean pageOutput = output.element;
        for (boolean either : new boolean[]{true, false}) {
            String key = pageKey(current, either);
            bitmaps.remove(key);
            packed.remove(key);
            Object job = jobs.get(key);
            if (job != null) {
                ((Job) job).cancel((CancellationException) null);
                forget(jobs, keys, sizes, bounds, states, key);
            }
        }
        clearPageState(jobs, keys, sizes, bounds, states, prefetchJob, pendingPrefetch, current, pageOutput, false);
        updatePageControls(page, titleView, context, docTitle, pageCount, subtitleView, toggleButton, output, pageLabel, prevButton, nextButton,
                dpiLabel, thresholdOfPage, threshold, actionButton, primaryAction, allPagesButton, allPagesAction, modeLabel, true);
        MainActivity activity = (MainActivity) context;
        requestPageRender(bitmaps, packed, jobs, sizes, keys, states, bounds, tokens, config, dialog, page, output, current, pageOutput, false,
                new ButtonUpdateAction(page, current, output, pageOutput, titleView, activity, docTitle, pageCount, subtitleView, toggleButton,
                        pageLabel, prevButton, nextButton, dpiLabel, (app.printer.PrintStageMapper) thresholdOfPage, threshold, actionButton,
                        (app.preview.MainActivityCallback) primaryAction, allPagesButton, (app.preview.MainActivityCallback) allPagesAction,
                        modeLabel, 1),
                new PreviewRenderCallback(dialog, page, current, output, pageOutput, shownPage, shownOutput, view, pageCount, bitmaps, titleView,
                        activity, docTitle, subtitleView, toggleButton, pageLabel, prevButton, nextButton, dpiLabel,
                        (app.printer.PrintStageMapper) thresholdOfPage, threshold, actionButton, (app.preview.MainActivityCallback) primaryAction,
                        allPagesButton, (app.preview.MainActivityCallback) allPagesAction, modeLabel, prefetchAllowed, prefetchJob, root, jobs, keys,
                        sizes, bounds, states, pendingPrefetch, packed, tokens, config, 2));
    }

    // ---------------------------------------------------------------- split dialog

    private static int cellsOf(List[] boxes, int page, Ref.IntRef cellCount) {
        return boxes[page] != null ? boxes[page].size() : cellCount.element;
    }

    /**
     * Title, page label, navigation and print button of the split dialog. While busy the print
     * button keeps the label its run gave it.
     */
    public static void refreshDialogState(TextView titleView, Context context, Ref.IntRef page, int pageCount, TextView pageLabel,
            MaterialButton prevButton, Ref.BooleanRef busy, MaterialButton nextButton, MaterialButton printButton, List[] boxes,
            Ref.IntRef cellCount) {
        int current = page.element;
        titleView.setText(context.getString(R.string.split_title, current + 1, pageCount));
        pageLabel.setText(context.getString(R.string.preview_page_of, current + 1, pageCount) + " \u00b7 "
                + context.getString(R.string.split_parts, cellsOf(boxes, current, cellCount)));
        prevButton.setEnabled(!busy.element && current > 0);
        nextButton.setEnabled(!busy.element && current < pageCount - 1);
        printButton.setEnabled(!busy.element);
        if (!busy.element) {
            int total = 0;
            for (int p = 0; p < pageCount; p++) {
                total += cellsOf(boxes, p, cellCount);
            }
            printButton.setText(context.getString(R.string.split_print, Math.max(1, total)));
        }
    }

    /**
     * Shows page {@code target} of the split dialog: the mode button of the current part count
     * lights up, and the page is loaded with its boxes (recomputed when {@code recompute}).
     */
    public static void showPreviewPage(int pageCount, Ref.IntRef page, Ref.ObjectRef loadJob, CoroutineScope scope, Ref.IntRef cellCount,
            MaterialButton twoPartsButton, MaterialButton threePartsButton, TextView titleView, Context context, TextView pageLabel,
            MaterialButton prevButton, Ref.BooleanRef busy, MaterialButton nextButton, MaterialButton printButton, List[] boxes, int[] rotations,
            LinkedHashMap rendered, TextView hintView, PageRenderFunction renderer, Dialog dialog, CropView cropView, PageContentBounds[] bounds,
            Ref.IntRef templatePage, int target, boolean recompute) {
        if (pageCount <= 0) {
            return;
        }
        int clamped = Math.max(0, Math.min(target, pageCount - 1));
        page.element = clamped;
        Object previous = loadJob.element;
        if (previous instanceof Job) {
            ((Job) previous).cancel((CancellationException) null);
        }
        twoPartsButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(cellCount.element == 2 ? "#2563EB" : "#334155")));
        threePartsButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(cellCount.element == 3 ? "#2563EB" : "#334155")));
        twoPartsButton.setTextColor(Color.WHITE);
        threePartsButton.setTextColor(Color.WHITE);
        refreshDialogState(titleView, context, page, pageCount, pageLabel, prevButton, busy, nextButton, printButton, boxes, cellCount);
        loadJob.element = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new TileBitmapLoader(rotations, clamped, rendered, hintView, renderer, dialog, recompute, boxes, cropView, page, bounds, templatePage,
                        pageCount, cellCount, titleView, context, pageLabel, prevButton, busy, nextButton, printButton));
    }

    /** Ink grid side, in cells, on the longer side of the page. */
    public static final int INK_GRID = 96;
    /** A row or column with less ink than this share counts as blank paper. */
    public static final float INK_EDGE = 0.01f;

    /** How dark each cell of a coarse grid over the page is, 0 (white) to 1 (black); null for an unusable bitmap. */
    public static DownsampledPageInk findInk(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) INK_GRID / Math.max(width, height);
        int sampleWidth = Math.max(1, Math.round(width * scale));
        int sampleHeight = Math.max(1, Math.round(height * scale));
        float[] ink = new float[sampleWidth * sampleHeight];
        int[] row = new int[width];
        int[] counts = new int[ink.length];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int cy = Math.min(sampleHeight - 1, y * sampleHeight / height);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int cell = cy * sampleWidth + Math.min(sampleWidth - 1, x * sampleWidth / width);
                float luminance = (0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)) / 255.0f;
                float alpha = Color.alpha(pixel) / 255.0f;
                ink[cell] += (1.0f - luminance) * alpha;
                counts[cell]++;
            }
        }
        for (int i = 0; i < ink.length; i++) {
            ink[i] = counts[i] == 0 ? 0.0f : ink[i] / counts[i];
        }
        return new DownsampledPageInk(ink, sampleWidth, sampleHeight);
    }

    /**
     * The printed area of the page: the first and last row and column with ink, widened by one
     * cell; the bottom limit is where the last ink ends. A blank page gives the whole page less a
     * 2 % margin.
     */
    public static ContentBounds computeBounds(DownsampledPageInk ink) {
        int w = ink.sampleWidth;
        int h = ink.sampleHeight;
        int left = -1, right = -1, top = -1, bottom = -1;
        for (int x = 0; x < w; x++) {
            float sum = 0.0f;
            for (int y = 0; y < h; y++) {
                sum += ink.ink[y * w + x];
            }
            if (sum / h > INK_EDGE) {
                if (left < 0) {
                    left = x;
                }
                right = x;
            }
        }
        for (int y = 0; y < h; y++) {
            float sum = 0.0f;
            for (int x = 0; x < w; x++) {
                sum += ink.ink[y * w + x];
            }
            if (sum / w > INK_EDGE) {
                if (top < 0) {
                    top = y;
                }
                bottom = y;
            }
        }
        if (left < 0 || top < 0) {
            return new ContentBounds(new PageContentBounds(0.02f, 0.02f, 0.98f, 0.98f), 0.98f);
        }
        float l = Math.max(0.0f, (left - 1) / (float) w);
        float t = Math.max(0.0f, (top - 1) / (float) h);
        float r = Math.min(1.0f, (right + 2) / (float) w);
        float b = Math.min(1.0f, (bottom + 2) / (float) h);
        return new ContentBounds(new PageContentBounds(l, t, r, b), Math.min(1.0f, (bottom + 1) / (float) h));
    }

    /** {@code parts} equal boxes across the longer side of the page: side by side on a landscape page, stacked on a portrait one. */
    public static List defaultCrops(Bitmap bitmap, int parts) {
        int n = Math.max(1, parts);
        boolean sideBySide = bitmap.getWidth() >= bitmap.getHeight();
        ArrayList boxes = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            float from = i / (float) n;
            float to = (i + 1) / (float) n;
            boxes.add(sideBySide ? new NormalizedCropRect(from, 0.0f, to, 1.0f, 0.5f) : new NormalizedCropRect(0.0f, from, 1.0f, to, 0.5f));
        }
        return boxes;
    }

    /**
     * Another page's boxes fitted to this page's printed area: each box keeps its share of the
     * page and is cut to the area; a box left smaller than 6 % stays as it was.
     */
    public static List applyBounds(List boxes, PageContentBounds bounds) {
        ArrayList fitted = new ArrayList(boxes.size());
        for (Object item : boxes) {
            NormalizedCropRect box = (NormalizedCropRect) item;
            float l = Math.max(box.left, bounds.left);
            float t = Math.max(box.top, bounds.top);
            float r = Math.min(box.right, bounds.right);
            float b = Math.min(box.bottom, bounds.bottom);
            fitted.add(r - l >= 0.06f && b - t >= 0.06f ? new NormalizedCropRect(l, t, r, b, box.alignCenterRatioX) : box);
        }
        return fitted;
    }

    /** A quarter-turn rotation of a page bitmap. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degreesCw) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degreesCw);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---------------------------------------------------------------- remote-print pairing dialog

    /** The two tabs: sharing this phone's printer, or connecting to a remote one. */
    public static void switchLayoutMode(LinearLayout sharePanel, LinearLayout connectPanel, MaterialButton shareTab, MaterialButton connectTab,
            boolean share) {
        sharePanel.setVisibility(share ? View.VISIBLE : View.GONE);
        connectPanel.setVisibility(share ? View.GONE : View.VISIBLE);
        styleTab(shareTab, share);
        styleTab(connectTab, !share);
    }

    private static void styleTab(MaterialButton tab, boolean selected) {
        tab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(selected ? "#2563EB" : "#E2E8F0")));
        tab.setTextColor(selected ? Color.WHITE : Color.parseColor("#334155"));
    }

    /** The start/stop sharing button, as the home gateway stands now. */
    public static void updateButtonStyle(MaterialButton button, Context context) {
        boolean active = HomeGatewayRelay.active;
        button.setText(context.getString(active ? R.string.remote_stop_sharing : R.string.remote_start_sharing));
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(active ? "#DC2626" : "#16A34A")));
    }

    /**
     * Binds a LAN printer to this phone's home gateway and starts (or restarts) sharing it under
     * the phone's pairing code.
     */
    public static void showGatewayState(Ref.ObjectRef printerIp, Ref.ObjectRef printerName, Ref.ObjectRef transport, Ref.ObjectRef ippPath,
            TextView statusView, Ref.ObjectRef pairingCode, MaterialButton shareButton, Context context, String ip, String name,
            Transport printerTransport, String printerIppPath, List mediaSources, List outputBins) {
        printerIp.element = ip;
        printerName.element = name;
        transport.element = printerTransport == Transport.IPP_631 ? Transport.IPP_631 : Transport.RAW_9100;
        ippPath.element = printerIppPath;
        statusView.setText("\ud83d\udfe2 " + name);
        HomeGatewayRelay.mediaSources = mediaSources;
        HomeGatewayRelay.outputBins = outputBins;
        HomeGatewayRelay.startHomeGateway((String) pairingCode.element, ip, name, (Transport) transport.element, printerIppPath);
        updateButtonStyle(shareButton, context);
    }

    /**
     * Rebuilds the saved-codes card: one row per saved remote gateway (tap connects, ✎ renames,
     * ✕ forgets); the card hides while nothing is saved.
     */
    public static void populateSavedGateways(LinearLayout list, Context context, LinearLayout card, float density, EditText codeField,
            EditText aliasField, Ref.ObjectRef submit) {
        list.removeAllViews();
        List saved = HomeGatewayRelay.getSavedGateways(context);
        card.setVisibility(saved.isEmpty() ? View.GONE : View.VISIBLE);
        for (Object item : saved) {
            SavedRemoteGateway gateway = (SavedRemoteGateway) item;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(16);
            row.setPadding(0, dp(4, density), 0, dp(4, density));
            TextView label = new TextView(context);
            label.setText(gateway.customName + "  " + PairingCodec.formatCodeGroups(gateway.pairingCode));
            label.setTextColor(Color.parseColor("#1E3A8A"));
            label.setTextSize(13.0f);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            label.setOnClickListener(v -> {
                codeField.setText(gateway.pairingCode);
                aliasField.setText(gateway.customName);
                Object connect = submit.element;
                if (connect instanceof Function2) {
                    ((Function2) connect).invoke(gateway.pairingCode, gateway.customName);
                }
            });
            TextView rename = new TextView(context);
            rename.setText("\u270e");
            rename.setTextSize(16.0f);
            rename.setPadding(dp(10, density), 0, dp(10, density), 0);
            rename.setOnClickListener(new PrinterItemClickListener(context, gateway, density, list, card, codeField, aliasField, submit));
            TextView remove = new TextView(context);
            remove.setText("\u2715");
            remove.setTextSize(16.0f);
            remove.setPadding(dp(10, density), 0, dp(4, density), 0);
            remove.setOnClickListener(new PrinterItemClickListener(context, gateway, list, card, density, codeField, aliasField, submit));
            row.addView(label);
            row.addView(rename);
            row.addView(remove);
            list.addView(row);
        }
    }

    /**
     * Connects to the remote gateway with this code: a code that is not one is refused with a
     * toast; otherwise the connect button waits while the gateway is asked for its printer.
     */
    public static void connectWithCode(Context context, Ref.ObjectRef ownCode, TextView statusView, MaterialButton connectButton,
            CoroutineScope scope, Dialog dialog, ConnectCallback onConnected, LinearLayout list, LinearLayout card, float density,
            EditText codeField, EditText aliasField, Ref.ObjectRef submit, String code, String alias) {
        if (!PairingCodec.isValidInput(code)) {
            Toast.makeText(context, context.getString(R.string.remote_code_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        String clean = PairingCodec.normalizeCode(code);
        connectButton.setEnabled(false);
        connectButton.setText(context.getString(R.string.remote_connecting));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new RemoteConnectJob(clean, connectButton, context, dialog, alias, onConnected, statusView, list, card, density, codeField,
                        aliasField, submit));
    }
}
