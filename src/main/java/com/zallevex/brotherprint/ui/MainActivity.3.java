package com.zallevex.brotherprint.ui;

import androidx.core.content.IntentCompat;

import app.activation.LicenseManager;
import ui.binding.ScreenViews;
import app.convert.ImpositionMode;
import app.convert.MappingFunction;
import app.convert.PageLayout;
import convert.PageSelection;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import convert.PdfOpsBytes;
import app.convert.PrintDpi;
import app.preview.PageRange2;
import app.preview.SocketPrinterConnectTask;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

public final class MainActivity extends AppCompatActivity {
    public static final int WHITE_COLOR;
    public static final int LIGHT_BACKGROUND_COLOR;
    public static final int accentColor = Color.parseColor("#2563EB");
    public static final int MUTED_TEXT_COLOR;
    public ScreenViews binding;
    public String pageRange = "";
    public Job prefetchJob;
    public PageSelection pageFilter = PageSelection.ALL;
    
    public PrintDpi resolution = PrintDpi.DPI_600;
    public PageRange2 pageSelection = PageRange2.ALL_PAGES;
    public final LinkedHashSet selectedPages = new LinkedHashSet<>();
    
    public LicenseManager billingManager;
    public Job renderJob;
    public Job jobK;
    public Job jobI;
    public boolean flagC;
    public Job loadJob;
    public Job previewJob2;
    public int copies = 1;
    public PdfMeta document;
    public final LinkedHashMap bitmapCache = new LinkedHashMap<>();
    
    public static volatile boolean crashReportingStarted;
    public int currentPage;
    public Job previewJob;
    public Bitmap previewBitmap;
    public boolean busy;
    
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
                analyses.add(new PdfOpsBytes(i, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, 0, false, 32764));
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
    
    public final String pageLabel(ParseResult parseResult, int i) {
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
        String query = this.pageRange;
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
                    refreshLicenseStatus();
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
    
}
