package com.zallevex.brotherprint.ui;

import buffers.ActivityHelper;

import app.imaging.DocumentEnhancer;

import app.printer.MediaSizeMode;
import app.printer.PaperSourceItem;
import app.printer.PrinterOptionUtils;
import app.printer.ScaleMode;

import app.convert.FontHelper;
import app.convert.ImageCache;
import app.convert.PageSelection;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import app.convert.ScanFilterMode;

import ui.binding.ScreenViews;

import app.preview.BatchConvertTask;
import app.preview.ConvertAndShowJob;
import app.preview.FileOrder;
import app.preview.PageRangeMode;
import app.preview.SharePdfFileTask;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import kotlin.ranges.RangesKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import Strings.StringUtils;
import kotlin.text.StringsKt;

import kotlin.NoWhenBranchMatchedException;

public final class MainActivity extends AppCompatActivity {
    /**
     * This flag is volatile so a write on one thread is seen by reads on others.
     */
    public static volatile boolean screenActive;
    public static final int accentColor = Color.parseColor("#2563EB");
    public static final int neutralTintColor;
    public Uri documentUri;
    public PdfMeta currentDocument;
    public int currentPage;
    public Bitmap previewBitmap;
    public Job backgroundJob;
    public Job renderJob;
    public Job pendingJob;
    public Job prefetchJob;
    public Job statusJob;
    public Job importJob;
    public Job installCrashDiagnostics;
    public Job previewJob;
    /**
     * This stays 0 until the first image import and is compared with the value captured by running
     * tasks.
     */
    public long documentVersion;
    public Job refreshJob;
    public String pendingMessage;
    public boolean busy;
    public ActivityHelper activityHelper;
    public AlertDialog progressDialog;
    public Dialog activeDialog;
    public String rawMediaSource;
    public String rawOutputBin;
    public ScreenViews binding;
    public long lastTimestamp;
    /**
     * The copy count starts at 1, and summaries mention copies only above 1.
     */
    public int copies = 1;
    public final LinkedHashMap bitmapCache = new LinkedHashMap<>();
    public Object sourceOptions;
    /**
     * Both option lists start as the same empty list, so the bin list is empty until options are
     * assigned.
     */
    public Object binOptions = sourceOptions = EmptyList.INSTANCE;
    public ScaleMode paperSource = ScaleMode.AUTO;
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    public PageSelection pageFilter = PageSelection.ALL;
    public FileOrder fileOrder = FileOrder.PC_NATURAL;
    public ScanFilterMode scanFilter = ScanFilterMode.ORIGINAL;
    public PageRangeMode pageRange = PageRangeMode.ALL_PAGES;
    /**
     * This holds the pages used when pageRange is not ALL_PAGES. isPageIncluded checks page
     * numbers against it.
     */
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    public boolean autoFit = true;

    /**
     * Enables the page tool buttons when a document is loaded and styles the reset
     * button from the edit count of the current page.
     */
    public final void updateEditButtons() {
        PdfMeta document = this.currentDocument;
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
            MaterialButton resetButton = binding.resetEditsButton;
            buttons[0] = binding.pageToolsButton;
            buttons[1] = binding.markupButton;
            buttons[2] = binding.adjustButton;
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
            binding2.resetEditsButton.setText(getString(2131624051));
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.resetEditsButton.setBackgroundTintList(ColorStateList.valueOf(idleTint));
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.resetEditsButton.setTextColor(Color.parseColor("#64748B"));
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding5.resetEditsButton.setStrokeWidth(0);
            return;
        }
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        MaterialButton[] buttons = new MaterialButton[3];
        MaterialButton adjustButton = binding.adjustButton;
        buttons[0] = binding.pageToolsButton;
        buttons[1] = binding.markupButton;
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
        if (document.pageEdits.isEmpty() && document.documentEdits.isEmpty()) {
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
            binding2.resetEditsButton.setEnabled(true);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.resetEditsButton.setAlpha(1.0F);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String label = getString(2131624052, Integer.valueOf(editCount));
            binding4.resetEditsButton.setText(label);
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList background = ColorStateList.valueOf(Color.parseColor("#EFF6FF"));
            binding5.resetEditsButton.setBackgroundTintList(background);
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            int textColor = Color.parseColor("#2563EB");
            binding6.resetEditsButton.setTextColor(textColor);
            ScreenViews binding7 = this.binding;
            if (binding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding7.resetEditsButton.setStrokeWidth(strokeWidth);
            ScreenViews binding8 = this.binding;
            if (binding8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ColorStateList stroke = ColorStateList.valueOf(Color.parseColor("#BFDBFE"));
            binding8.resetEditsButton.setStrokeColor(stroke);
        } else {
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // When the current page has no edits, the button stays usable only if the document has
            // edits elsewhere. It is shown at 0.85 in that case, and at 0.45 when there are no
            // edits at all.
            binding2.resetEditsButton.setEnabled(hasAnyEdits);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            float alpha = hasAnyEdits ? 0.85F : dimmedAlpha;
            binding3.resetEditsButton.setAlpha(alpha);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.resetEditsButton.setText(getString(2131624051));
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding5.resetEditsButton.setBackgroundTintList(ColorStateList.valueOf(idleTint));
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding6.resetEditsButton.setTextColor(Color.parseColor("#64748B"));
            ScreenViews binding7 = this.binding;
            if (binding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding7.resetEditsButton.setStrokeWidth(0);
        }
    }

    /**
     * Tells whether the page counts under the current filter, switch and page range.
     */
    public final boolean isPageIncluded(int page) {
        PdfMeta document = this.currentDocument;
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
        if (this.scanFilter == ScanFilterMode.ORIGINAL) {
            ScreenViews binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (!binding.enhanceSwitch.isChecked()) {
                return true;
            }
        }
        // Otherwise a page is dropped only when a page range other than ALL_PAGES is set and the
        // page is not in selectedPages.
        if (this.pageRange != PageRangeMode.ALL_PAGES) {
            if (!this.selectedPages.contains(page)) {
                included = false;
            }
        }
        return included;
    }

    /**
     * Refreshes page navigation, swipe limits and the print and selection summaries.
     */
    public final void updatePageControls() {
        PdfMeta document = this.currentDocument;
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
            binding.pageIndicatorText.setText(indicator);
            ScreenViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding2.previousPageButton.setEnabled(false);
            ScreenViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding3.nextPageButton.setEnabled(false);
            ScreenViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding4.pageOptionsButton.setEnabled(false);
            ScreenViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String summary = getString(2131624370);
            binding5.printSummaryText.setText(summary);
            ScreenViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String selection = getString(2131624036);
            binding6.selectionSummaryText.setText(selection);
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
        binding.pageIndicatorText.setText(indicator);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding2.previousPageButton.setEnabled(this.currentPage > 0);
        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The next and previous buttons and the pager swipe limits use the same bounds, so swiping
        // and tapping stop at the same pages.
        binding3.nextPageButton.setEnabled(this.currentPage < pageCount - 1);
        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding4.previewPager.setCanSwipePrev(this.currentPage > 0);
        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding5.previewPager.setCanSwipeNext(this.currentPage < pageCount - 1);
        ScreenViews binding6 = this.binding;
        if (binding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding6.pageOptionsButton.setEnabled(true);
        // The page summary is refreshed before the print request is built from the current
        // settings.
        updatePageSummary();
        ParseResult request = buildPrintRequest();
        String summary = pageLabel(request, pageCount);
        ScreenViews binding7 = this.binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean hasSelection = request.hasSelection;
        // The copy count is added only when the request has a selection and more than one copy is
        // set.
        if (hasSelection) {
            int copyCount = this.copies;
            if (copyCount > 1) {
                summary = getString(2131624372, summary, Integer.valueOf(copyCount));
            }
        }
        binding7.printSummaryText.setText(summary);
        ScreenViews binding8 = this.binding;
        if (binding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String selection;
        if (hasSelection) {
            int copyCount = this.copies;
            List pages = request.pages;
            selection = copyCount > 1
                    ? getString(2131624038, Integer.valueOf(pages.size()), Integer.valueOf(this.copies))
                    : getString(2131624039, Integer.valueOf(pages.size()));
        } else {
            selection = getString(2131624037);
        }
        binding8.selectionSummaryText.setText(selection);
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
        binding.detectedSourceButton.setText(summary);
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
        applySelectionStyle(binding2.autoSourceButton, isAuto);
        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding3.detectedSourceButton, equals);
        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding4.customSourceButton, isCustom);
        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String source = isCustom
                ? getString(2131624066, this.paperSource.describe(this.rawMediaSource))
                : getString(2131624065);
        binding5.customSourceButton.setText(source);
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
        boolean isExpanded = binding6.advancedPanel.getVisibility() == 0;
        // The bin row shows when there are at least two real bins, when the advanced panel is
        // open, or when a non-default bin is chosen. The last case keeps a chosen bin visible even
        // if the list shrinks.
        boolean allowBinRow = options.size() >= 2 || isExpanded || this.outputBin != MediaSizeMode.AUTO_DEFAULT;
        ScreenViews binding7 = this.binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding7.outputBinRow.setVisibility(allowBinRow ? View.VISIBLE : View.GONE);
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
        applySelectionStyle(binding8.binAutoButton, binAuto);
        ScreenViews binding9 = this.binding;
        if (binding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding9.binFaceUpButton, binFaceUp);
        ScreenViews binding10 = this.binding;
        if (binding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding10.binCustomButton, binCustom);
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
                            ? PrinterOptionUtils.binDisplayName(rawBin, chinese)
                            : chinese ? mode.chineseLabel : mode.defaultLabel);
        } else {
            output = getString(2131624019);
        }
        binding11.binCustomButton.setText(output);
    }

    /**
     * Launches the share task. A call with the flag set is ignored once a document
     * version has been assigned.
     */
    public final void shareDocument(boolean preparePreviewForManualAccess) {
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
    public final void updateDuplexButtons() {
        ScreenViews binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The two buttons take opposite states, so exactly one of them is highlighted.
        applySelectionStyle(binding.autoFitButton, this.autoFit);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding2.manualFitButton, !this.autoFit);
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
        DocumentEnhancer.invalidate();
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
        String displayName = StringUtils.cleanName(rawName);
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
        binding.progressText.setText(string);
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
        applySelectionStyle(binding.allPagesButton, this.pageFilter == PageSelection.ALL);
        ScreenViews binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding2.currentPageButton, this.pageFilter == PageSelection.CURRENT);

        ScreenViews binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding3.oddPagesButton, this.pageFilter == PageSelection.ODD);

        ScreenViews binding4 = this.binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        applySelectionStyle(binding4.evenPagesButton, this.pageFilter == PageSelection.EVEN);

        ScreenViews binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }

        applySelectionStyle(binding5.customPagesButton, this.pageFilter == PageSelection.CUSTOM);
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
}
