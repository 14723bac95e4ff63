/*
 * Turns clicks on the main screen into actions on the shared MainActivity, picking one behaviour
 * from the action number fixed at construction. Small actions set a print resolution, cleanup
 * preset, paper source, output bin or page range on the activity and then ask it to refresh. List
 * actions build single-choice dialogs whose option indices follow list order. Larger ones go
 * through helper methods: a page checklist, the print and duplex-print checks, and a full-screen
 * pairing dialog whose listeners share Ref.ObjectRef holders and one supervisor coroutine scope.
 * Branches that touch binding, billingManager, discoveryManager or pdfRenderer throw if those
 * activity fields are still unset.
 */
package app.preview;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import androidx.appcompat.app.AlertDialog;
import app.activation.ActionClickListener;
import com.zallevex.brotherprint.app.activation.BatchPrintClickListener;
import app.activation.LicenseManager;
import app.activation.ErrorHandler;
import app.activation.ProductType;
import app.activation.PurchaseActionClickListener;
import app.calls.HomeGatewayRelay;
import app.calls.PairingCodec;
import app.convert.ParseResult;
import app.convert.PdfMeta;
import app.convert.PdfRenderer2;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.printer.OutputBinItem;
import app.printer.MediaSizeMode;
import app.printer.ScaleMode;
import app.printer.PaperSourceItem;
import app.printer.PrintController;
import app.printer.PrinterDiscovery;
import com.zallevex.brotherprint.app.printer.PrinterModels;
import app.printer.PrinterOptionUtils;
import app.printer.Transport;
import app.printing.PrinterUtils;
import app.render.PageUtils;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.CoroutineScope;
import app.util.HashUtil;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import com.zallevex.brotherprint.ui.MainActivity;
import ui.binding.ScreenViews;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MainActivity 中按钮点击事件的分发监听器
 * 通过 action 编号区分不同的点击行为
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Every branch reads and writes state on this activity rather than on the listener. Several
     * listener instances built with different action numbers therefore act on one shared set of
     * fields and views.
     */
    public final MainActivity activity;
    /**
     * Set at construction and never changed afterwards; onClick switches on it. Each value from 0
     * through 28 has its own case. Any other value, negative ones included, falls to the default
     * branch, which restores purchases.
     */
    public final int action;

    public ActionClickListener2(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    /**
     * Exactly one branch runs per click, and every branch ends with return, so none falls through.
     * Where binding or billingManager is checked, an unset late-initialised field makes
     * throwUninitializedPropertyAccessException throw, so the throw null after it is never
     * reached.
     */
    @Override
    public void onClick(final View v) {
        boolean uptimeLimited = MainActivity.crashReportingStarted;
        switch (action) {
            case 0: {
                // 切换到 1200 DPI 高质量
                MainActivity m = activity;
                // This snapshot is taken before the resolution field is overwritten on the next
                // line. The re-render decision further down depends on the old value, which would
                // otherwise be lost.
                boolean wasDpi600 = m.resolution == PrintDpi.DPI_600;
                m.resolution = PrintDpi.DPI_1200_HQ;
                m.updateResolutionButtons();
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624542));
                // The page is re-rendered only when leaving 600 DPI and either auto-fit is off or
                // the filter is BW_CLEAN_BG. Example: from 600 DPI with autoFit true and filter
                // ORIGINAL, only the buttons and label change. Clicking while already at 1200 HQ
                // never re-renders, because wasDpi600 is false.
                if (wasDpi600 && (!m.autoFit || m.filterMode == ScanFilterMode.BW_CLEAN_BG)) {
                    m.showPage(0);
                }
                return;
            }
            case 1:
                activity.selectPaperSource(ScaleMode.AUTO, null);
                return;
            case 2: {
                MainActivity m = activity;
                // findPreferredTray chooses the item. A blank tray name becomes null, so
                // selectPaperSource receives either a real tray name or null, the same shape case
                // 1 passes for automatic selection.
                PaperSourceItem suggested = m.findPreferredTray();
                String tray = suggested.trayName;
                String trayName = StringsKt.isBlank(tray) ? null : tray;
                m.selectPaperSource(suggested.source, trayName);
                return;
            }
            case 3: {
                // 纸盒选择列表
                MainActivity m = activity;
                List sources = m.getPaperSources();
                // With an empty source list the click does nothing: no dialog and no toast.
                if (!sources.isEmpty()) {
                    // Labels are built in list order, so option index i in the dialog stands for
                    // element i of sources, the same list handed to the click listener below.
                    ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sources, 10));
                    for (PaperSourceItem item : (List<PaperSourceItem>) sources) {
                        boolean chinese = HashUtil.isLanguage("zh");
                        String tray = item.trayName;
                        String label;
                        ScaleMode source;
                        // A named tray that PrinterUtils.findTray does not recognise is shown by
                        // its raw name inside a localized "Tray (…)" wrapper. A recognised tray,
                        // or an item with a blank tray, uses its source's Chinese or English
                        // label. The language is checked per item through HashUtil.isLanguage.
                        if (!StringsKt.isBlank(tray)) {
                            if (PrinterUtils.findTray(tray) == null) {
                                label = HashUtil.concat(chinese ? "纸盘 (" : "Tray (", tray, ")");
                            } else {
                                source = item.source;
                                label = chinese ? source.chineseLabel : source.englishLabel;
                            }
                        } else {
                            source = item.source;
                            label = chinese ? source.chineseLabel : source.englishLabel;
                        }
                        labels.add(label);
                    }
                    String[] items = (String[]) labels.toArray(new String[0]);
                    Iterator iterator = sources.iterator();
                    // The loop looks for the first item whose source equals paperSource and whose
                    // tray agrees with rawMediaSource. A null or blank selected tray accepts any
                    // tray, and a blank item tray accepts any selection. Otherwise the names are
                    // compared ignoring case. On break, checked is that item's index; running off
                    // the end sets -1.
                    int checked = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            checked = -1;
                            break;
                        }
                        PaperSourceItem item = (PaperSourceItem) iterator.next();
                        if (item.source == m.paperSource) {
                            String selectedTray = m.rawMediaSource;
                            if (selectedTray == null || StringsKt.isBlank(selectedTray)) {
                                break;
                            }
                            String tray = item.trayName;
                            if (StringsKt.isBlank(tray) || tray.equalsIgnoreCase(m.rawMediaSource)) {
                                break;
                            }
                        }
                        checked++;
                    }
                    // Example: items [AUTO, X "Tray1", X "Tray2"] with paperSource X and
                    // rawMediaSource "tray2" give index 2 from the loop above. With "tray9" the
                    // loop yields -1, and this fallback picks index 1, the first X entry. With no
                    // X entry at all it picks 0.
                    if (checked < 0) {
                        // 没有精确匹配纸盘名时，退回到第一个同类纸盒
                        Iterator sameSourceIterator = sources.iterator();
                        int index = 0;
                        int found = -1;
                        while (sameSourceIterator.hasNext()) {
                            if (((PaperSourceItem) sameSourceIterator.next()).source == m.paperSource) {
                                found = index;
                                break;
                            }
                            index++;
                        }
                        checked = found < 0 ? 0 : found;
                    }
                    // Any dialog still held in optionDialog is dismissed first, and the new one is
                    // stored back in its place. The next list dialog, from this case or the
                    // output-bin case, then replaces it instead of stacking on top.
                    MainActivity.dismissSafely(m.optionDialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(m);
                    String title = m.getString(2131624135);
                    builder.setTitle(title);
                    CharSequence[] options = (CharSequence[]) items;
                    // The same listener type is built with 0 here and with 1 in the output-bin
                    // case, always together with the list the labels came from.
                    DuplexOptionClickListener listener = new DuplexOptionClickListener(sources, m, 0);
                    builder.setSingleChoiceItems(options, checked, listener);
                    // A null listener on the negative button leaves AlertDialog's default action,
                    // which just dismisses the dialog.
                    builder.setNegativeButton(m.getString(2131623993), null);
                    m.optionDialog = builder.show();
                }
                return;
            }
            case 4:
                activity.selectOutputBin(MediaSizeMode.AUTO_DEFAULT, null);
                return;
            case 5: {
                MainActivity m = activity;
                // Finds the first FACE_UP_REAR bin. The do-while sets found to null when the
                // iterator runs out without a match.
                Iterator iterator = m.getOutputBins().iterator();
                Object found;
                do {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                } while (((OutputBinItem) found).mode != MediaSizeMode.FACE_UP_REAR);
                OutputBinItem rearBin = (OutputBinItem) found;
                MediaSizeMode rearMode = MediaSizeMode.FACE_UP_REAR;
                String binName;
                // FACE_UP_REAR is selected even when no such bin is listed. Only the name drops to
                // null, when the bin is missing or its name is null or blank.
                if (rearBin == null || (binName = rearBin.binName) == null || StringsKt.isBlank(binName)) {
                    binName = null;
                }
                m.selectOutputBin(rearMode, binName);
                return;
            }
            case 6: {
                // 出纸位选择列表
                MainActivity m = activity;
                List bins = m.getOutputBins();
                // As with paper sources, an empty bin list opens nothing.
                if (!bins.isEmpty()) {
                    ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bins, 10));
                    for (OutputBinItem item : (List<OutputBinItem>) bins) {
                        boolean chinese = Intrinsics.areEqual(Locale.getDefault().getLanguage(), "zh");
                        MediaSizeMode mode = item.mode;
                        String label;
                        // AUTO_DEFAULT always uses its mode label, even when it carries a bin
                        // name. Other bins prefer PrinterOptionUtils.binLabel for a non-blank name
                        // and fall back to the mode label. Unlike the paper-source list, the
                        // language here is read from Locale.getDefault on each iteration.
                        if (mode == MediaSizeMode.AUTO_DEFAULT) {
                            label = chinese ? mode.chineseLabel : mode.englishLabel;
                        } else {
                            String binName = item.binName;
                            label = !StringsKt.isBlank(binName)
                                    ? PrinterOptionUtils.binLabel(binName, chinese)
                                    : chinese ? mode.chineseLabel : mode.englishLabel;
                        }
                        labels.add(label);
                    }
                    String[] items = (String[]) labels.toArray(new String[0]);
                    Iterator iterator = bins.iterator();
                    int checked = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            checked = -1;
                            break;
                        }
                        OutputBinItem item = (OutputBinItem) iterator.next();
                        String customBin;
                        boolean matches;
                        // When a raw output bin is recorded, a CUSTOM_IPP_BIN entry matches only
                        // by exact, case-sensitive name. Every other entry, and custom ones when
                        // rawOutputBin is blank, match by mode alone. Example: bins [AUTO_DEFAULT,
                        // CUSTOM "top", CUSTOM "side"] with rawOutputBin "side" select 2. "Side"
                        // matches neither custom entry and falls to whichever entry's mode equals
                        // outputBin.
                        if (item.mode == MediaSizeMode.CUSTOM_IPP_BIN && (customBin = m.rawOutputBin) != null
                                && !StringsKt.isBlank(customBin)) {
                            matches = Intrinsics.areEqual(item.binName, m.rawOutputBin);
                        } else {
                            matches = item.mode == m.outputBin;
                        }
                        if (matches) {
                            break;
                        }
                        checked++;
                    }
                    // When nothing matches, the first bin is checked. Unlike the paper-source
                    // list, there is no second search by mode.
                    int selected = checked < 0 ? 0 : checked;
                    MainActivity.dismissSafely(m.optionDialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(m);
                    String title = m.getString(2131624134);
                    builder.setTitle(title);
                    CharSequence[] options = (CharSequence[]) items;
                    DuplexOptionClickListener listener = new DuplexOptionClickListener(bins, m, 1);
                    builder.setSingleChoiceItems(options, selected, listener);
                    builder.setNegativeButton(m.getString(2131623993), null);
                    m.optionDialog = builder.show();
                }
                return;
            }

            // --- 快捷增强模式 ---
            case 7: {
                // Preset buttons share one sequence: force auto-fit on, refresh the filter
                // controls, apply the cleanup preset with its second argument true, then write the
                // preset's name into label9. updateFiltersUi always runs before applyPreset.
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.PC_NATURAL, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624525));
                return;
            }
            case 8: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.CLEAN_WATERMARK, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624521));
                return;
            }
            case 9:
                activity.startPrinterDiscovery(null);
                return;
            case 10: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // In this preset the label is written before applyPreset rather than after it, as
                // the other presets do.
                binding.label9.setText(m.getString(2131624532));
                m.applyPreset(CleanupMode.SMART_OPTIMIZE, true);
                return;
            }
            case 11: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.REMOVE_SHADOW, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624527));
                return;
            }
            case 12: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.ENHANCE_TEXT, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624523));
                return;
            }
            case 13: {
                // 黑白模式关闭彩色滤镜
                MainActivity m = activity;
                // The only preset here that turns auto-fit off instead of on.
                m.autoFit = false;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.BW_CLEAN_BG, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624520));
                return;
            }
            case 14: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.REMOVE_MOIRE, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624526));
                return;
            }
            case 15: {
                MainActivity m = activity;
                m.autoFit = true;
                m.updateFiltersUi();
                m.applyPreset(CleanupMode.SHARPEN_REPAIR, true);
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.label9.setText(m.getString(2131624530));
                return;
            }
            case 16: {
                MainActivity m = activity;
                // Toggles the page currently shown in the activity's page selection, then calls
                // showPage(0), as the other selection changes in this method do.
                m.togglePage(m.currentPage);
                m.showPage(0);
                return;
            }

            // --- 页面范围 ---
            case 17: {
                MainActivity m = activity;
                // ALL_PAGES is carried by pageSelection alone, so the explicit set is emptied. The
                // page dialog treats ALL_PAGES as every index and ignores the set in that mode.
                m.pageSelection = PageRange2.ALL_PAGES;
                m.selectedPages.clear();
                m.updatePageSummary();
                m.showPage(0);
                return;
            }
            case 18: {
                MainActivity m = activity;
                // The selection becomes exactly the first page, index 0, replacing anything chosen
                // before.
                m.pageSelection = PageRange2.CUSTOM_SELECTED;
                AbstractCollection selectedPages = m.selectedPages;
                selectedPages.clear();
                selectedPages.add(0);
                m.updatePageSummary();
                m.showPage(0);
                Toast.makeText(m, m.getString(2131624577), 0).show();
                return;
            }
            case 19: {
                MainActivity m = activity;
                int page = m.currentPage;
                // A negative currentPage is clamped to 0. The stored index is zero-based while the
                // toast shows page + 1, so index 4 is announced as page 5.
                if (page < 0) {
                    page = 0;
                }
                m.pageSelection = PageRange2.CUSTOM_SELECTED;
                AbstractCollection selectedPages = m.selectedPages;
                selectedPages.clear();
                selectedPages.add(page);
                m.updatePageSummary();
                m.showPage(0);
                Toast.makeText(m, m.getString(2131624576, Integer.valueOf(page + 1)), 0).show();
                return;
            }

            // --- 远程配对码对话框 ---
            case 20:
                showRemoteCodeDialog(v);
                return;

            case 21:
                showCustomPagesDialog();
                return;
            case 22: {
                // 展开/收起高级选项
                MainActivity m = activity;
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Visibility 8 is View.GONE and 0 is View.VISIBLE. The section counts as collapsed
                // only when it is GONE, so an INVISIBLE section is treated as expanded and becomes
                // GONE. The button text is chosen from the new state, and updateSourceAndTray runs
                // after the toggle.
                boolean expand = binding.layout1.getVisibility() == 8;
                binding.layout1.setVisibility(expand ? 0 : 8);
                binding.button52.setText(m.getString(expand ? 2131624060 : 2131624059));
                m.updateSourceAndTray();
                return;
            }
            case 23:
                handlePrint();
                return;
            case 24:
                handleDuplexPrint();
                return;
            case 25:
                activity.startSearch();
                return;
            case 26: {
                MainActivity m = activity;
                LicenseManager billingManager = m.billingManager;
                if (billingManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
                List productIds = LicenseManager.products;
                // Starts a purchase of the ALL_LIFETIME product through the billing manager. Case
                // 28 makes the same call, and both need billingManager already initialised.
                billingManager.purchase(m, ProductType.ALL_LIFETIME);
                return;
            }
            case 27:
                PageUtils.showHelp(activity);
                return;
            case 28: {
                MainActivity m = activity;
                LicenseManager billingManager = m.billingManager;
                if (billingManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
                List productIds = LicenseManager.products;
                billingManager.purchase(m, ProductType.ALL_LIFETIME);
                return;
            }
            default: {
                MainActivity m = activity;
                // Reached for any action value without its own case. It asks the billing manager
                // to restore earlier purchases.
                LicenseManager billingManager = m.billingManager;
                if (billingManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
                billingManager.restorePurchases(m);
                return;
            }
        }
    }

    // ────────────────────────────────────────────────────────────
    //  自定义页码选择对话框
    // ────────────────────────────────────────────────────────────

    private void showCustomPagesDialog() {
        // Opens a page checklist only for a loaded document with at least two pages; otherwise the
        // method returns without showing anything. It only reads m.selectedPages. The edited copy,
        // together with the activity, goes to the positive button's listener.
        MainActivity m = activity;
        PdfMeta document = m.document;
        if (document == null) {
            return;
        }
        int pageCount = document.pageCount;
        if (pageCount <= 1) {
            return;
        }
        ScanFilterMode filterMode = m.filterMode;
        String modeLabel;
        // ORIGINAL gets a fixed string, and every other filter mode is named through
        // getFitModeLabel. The resulting label appears in both the hint text and the title.
        if (filterMode != ScanFilterMode.ORIGINAL) {
            modeLabel = m.getFitModeLabel(filterMode);
        } else {
            modeLabel = m.getString(2131624177);
        }
        float density = m.getResources().getDisplayMetrics().density;
        LinkedHashSet selected = new LinkedHashSet<>();
        // Under ALL_PAGES every index from 0 to pageCount - 1 is preselected, including pages past
        // the 150 listed checkboxes. Otherwise the stored indices are copied with out-of-range
        // ones dropped: pageCount 5 and stored {1, 7, -1} give {1}. LinkedHashSet keeps insertion
        // order and ignores duplicates.
        if (m.pageSelection == PageRange2.ALL_PAGES) {
            for (int page = 0; page < pageCount; page++) {
                selected.add(page);
            }
        } else {
            Iterator iterator = m.selectedPages.iterator();
            while (iterator.hasNext()) {
                int page = ((Number) iterator.next()).intValue();
                if (page >= 0 && page < pageCount) {
                    selected.add(page);
                }
            }
        }

        LinearLayout layout = new LinearLayout(m);
        layout.setOrientation(1);
        // Pixel sizes are dp times density, truncated toward zero. For example, 18 dp at density
        // 2.75 gives 49 px.
        int sidePad = (int) (18 * density);
        int pad10 = (int) (10 * density);
        int pad4 = (int) (4 * density);
        layout.setPadding(sidePad, pad10, sidePad, pad4);
        TextView hintText = new TextView(m);
        hintText.setText(m.getString(2131624180, modeLabel));
        hintText.setTextSize(12.5f);
        hintText.setTextColor(Color.parseColor("#475569"));
        layout.addView(hintText);

        LinearLayout presetRow = new LinearLayout(m);
        presetRow.setOrientation(0);
        LinearLayout.LayoutParams presetRowParams = new LinearLayout.LayoutParams(-1, -2);
        int pad8 = (int) (8 * density);
        presetRowParams.topMargin = pad8;
        presetRow.setLayoutParams(presetRowParams);
        // boxes is handed to the preset buttons while still empty and is filled by the checkbox
        // loop further down. Because the buttons hold the list itself, they see every checkbox
        // once the dialog is built.
        ArrayList boxes = new ArrayList<>(Math.min(pageCount, 150));

        EditText rangeInput = new EditText(m);
        rangeInput.setHint(m.getString(2131624186));
        // Input type 1 is plain text. Together with single-line mode it keeps the typed range on
        // one row.
        rangeInput.setInputType(1);
        rangeInput.setSingleLine(true);
        rangeInput.setTextSize(13.0f);
        rangeInput.setPadding(pad10, pad8, pad10, pad8);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.parseColor("#F1F5F9"));
        inputBg.setCornerRadius(pad8);
        inputBg.setStroke((int) (1 * density), Color.parseColor("#CBD5E1"));
        rangeInput.setBackground(inputBg);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = pad8;
        rangeInput.setLayoutParams(inputParams);

        // A single BooleanRef is shared by the preset buttons and every checkbox listener, so they
        // all see the same flag.
        Ref.BooleanRef updating = new Ref.BooleanRef();
        // Each preset button gets the shared range input, flag, checkbox list and selection set,
        // plus its own action object built around the same set and, where needed, the page count.
        presetRow.addView(MainActivity.createPresetButton(m, density, rangeInput, updating, boxes, selected,
                m.getString(2131624196), 4, new SelectionResetAction(selected, 0)));
        presetRow.addView(MainActivity.createPresetButton(m, density, rangeInput, updating, boxes, selected,
                m.getString(2131624185), 4, new PageRangeFillAction(selected, pageCount, 0)));
        presetRow.addView(MainActivity.createPresetButton(m, density, rangeInput, updating, boxes, selected,
                m.getString(2131624183), 4, new PageRangeFillAction(selected, pageCount, 1)));
        presetRow.addView(MainActivity.createPresetButton(m, density, rangeInput, updating, boxes, selected,
                m.getString(2131624184), 0, new SelectionResetAction(selected, 1)));
        layout.addView(presetRow);
        layout.addView(rangeInput);

        // 最多列出 150 页的复选框
        int shown = Math.min(pageCount, 150);
        ScrollView pageScroll = new ScrollView(m);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, (int) (250 * density));
        scrollParams.topMargin = pad8;
        pageScroll.setLayoutParams(scrollParams);
        LinearLayout pageList = new LinearLayout(m);
        pageList.setOrientation(1);
        // Checkbox i shows the one-based number i + 1 and a tag, and starts checked when i is in
        // the preselected set. Its listener gets that page index together with the shared flag,
        // range input and set.
        for (int page = 0; page < shown; page++) {
            String tag = null;
            // The processed tag is looked up only in SMART_OPTIMIZE mode, which requires
            // pdfRenderer to be initialised. When it applies it takes precedence, so a processed
            // current page shows the processed tag and not the current-page tag.
            if (m.filterMode == ScanFilterMode.SMART_OPTIMIZE) {
                PdfRenderer2 renderer = m.pdfRenderer;
                if (renderer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("pdfRenderer");
                    throw null;
                }
                if (renderer.isSmartProcessed(document.uri, page)) {
                    tag = m.getString(2131624187);
                }
            }
            if (tag == null) {
                tag = page == m.currentPage ? m.getString(2131624188) : "";
            }
            CheckBox box = new CheckBox(m);
            box.setText(m.getString(2131624182, page + 1, tag));
            box.setTextSize(13.5f);
            box.setTextColor(Color.parseColor("#1E293B"));
            box.setChecked(selected.contains(page));
            box.setOnCheckedChangeListener(new PageCheckChangeListener(updating, rangeInput, selected, page));
            boxes.add(box);
            pageList.addView(box);
        }
        // Pages past the first 150 get no checkbox. The note receives the total and the first
        // unlisted one-based page number, so 200 pages give 200 and 151.
        if (pageCount > shown) {
            TextView moreText = new TextView(m);
            moreText.setText(m.getString(2131624181, Integer.valueOf(pageCount), Integer.valueOf(shown + 1)));
            moreText.setTextSize(11.5f);
            moreText.setTextColor(Color.parseColor("#64748B"));
            int pad6 = (int) (6 * density);
            moreText.setPadding(pad4, pad6, pad4, pad6);
            pageList.addView(moreText);
        }
        pageScroll.addView(pageList);
        layout.addView(pageScroll);

        AlertDialog.Builder builder = new AlertDialog.Builder(m);
        String title = m.getString(2131624189, modeLabel);
        builder.setTitle(title);
        builder.setView(layout);
        // The positive button passes the range text, page count, activity and edited set to
        // CustomPageRangeClickListener, while the negative one only dismisses. Unlike the option
        // dialogs, this dialog is not stored on the activity.
        builder.setPositiveButton(m.getString(2131624179), new CustomPageRangeClickListener(rangeInput, pageCount, m, selected));
        builder.setNegativeButton(m.getString(2131623993), null);
        builder.show();
    }

    // ────────────────────────────────────────────────────────────
    //  打印
    // ────────────────────────────────────────────────────────────

    private void handlePrint() {
        // Checks for a document and a printer target, builds the print request from the activity,
        // then either prints straight away or first asks for confirmation on large jobs. Every
        // failing step ends in a toast.
        MainActivity m = activity;
        PdfMeta document = m.document;
        if (document == null) {
            Toast.makeText(m, m.getString(2131624593), 1).show();
            return;
        }
        String printerIp = m.printerAddress;
        // An empty stored address falls back to the trimmed text of secondInputField. A null
        // Editable becomes an empty string.
        if (printerIp.length() == 0) {
            ScreenViews binding = m.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            Editable text = binding.secondInputField.getText();
            String typed = text != null ? StringsKt.trim(text.toString()).toString() : null;
            printerIp = typed != null ? typed : "";
        }
        // If there is still no address, printing stops with a layout swap and a toast, but only
        // when switch1 is off. With switch1 on, an empty address goes on to build the request.
        if (printerIp.length() == 0) {
            ScreenViews binding = m.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (!binding.switch1.isChecked()) {
                m.swapLayouts();
                Toast.makeText(m, m.getString(2131624597), 1).show();
                return;
            }
        }
        ParseResult selection = m.buildPrintRequest();
        boolean valid = selection.valid;
        int pageCount = document.pageCount;
        // An invalid result, or one with no page indices, skips to the final toast. That toast's
        // text also comes from describeSelection, which therefore words both success summaries and
        // failures.
        if (valid) {
            List pages = selection.pageIndices;
            if (!pages.isEmpty()) {
                String summary = m.describeSelection(selection, pageCount);
                int copies = m.copies;
                if (copies > 1) {
                    summary = m.getString(2131624372, summary, Integer.valueOf(copies));
                }
                // Sheets is pages times copies, whatever the copies > 1 branch above did. Example:
                // 3 pages × 4 copies = 12, which is over 10 and opens the confirmation. 5 × 2 = 10
                // goes straight to printWithQuota.
                int sheets = pages.size() * m.copies;
                // 页数较多时先确认
                if (sheets > 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m);
                    String title = m.getString(2131624133, Integer.valueOf(sheets));
                    builder.setTitle(title);
                    builder.setMessage(m.getString(2131624132, Integer.valueOf(pageCount), summary, Integer.valueOf(sheets)));
                    // The positive button carries the page list and summary to
                    // BatchPrintClickListener. The neutral button is labelled with the one-based
                    // current page and hands the document to PrintActionClickListener. The
                    // negative button goes to DialogActionListener with mode 0.
                    builder.setPositiveButton(m.getString(2131624129, Integer.valueOf(sheets)),
                            new BatchPrintClickListener(m, pages, summary, 2));
                    builder.setNeutralButton(m.getString(2131624130, Integer.valueOf(m.currentPage + 1)),
                            new PrintActionClickListener(m, document, 0));
                    builder.setNegativeButton(m.getString(2131624131), new DialogActionListener(m, 0));
                    builder.show();
                    return;
                }
                m.printWithQuota(summary, pages);
                return;
            }
        }
        Toast.makeText(m, m.describeSelection(selection, pageCount), 1).show();
    }

    private void handleDuplexPrint() {
        // Checks run in a fixed order: a document is loaded, the user is Pro, and the document has
        // at least two pages. Only then is a dialog chosen. Because the Pro check comes before the
        // page count, a non-Pro user sees the upgrade prompt even for a one-page document.
        MainActivity m = activity;
        PdfMeta document = m.document;
        if (document == null) {
            Toast.makeText(m, m.getString(2131624596), 0).show();
        } else if (!m.isPro) {
            // An unset billingManager throws here, before any dialog is built. The price string is
            // a format argument of the button text, and the positive button goes to
            // DialogActionListener with mode 1.
            if (m.billingManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                throw null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(m);
            String title = m.getString(2131624120);
            builder.setTitle(title);
            builder.setMessage(m.getString(2131624119));
            builder.setPositiveButton(m.getString(2131624118, "¥29.9"), new DialogActionListener(m, 1));
            builder.setNegativeButton(m.getString(2131623993), null);
            builder.show();
        } else if (document.pageCount < 2) {
            Toast.makeText(m, m.getString(2131624599), 0).show();
        } else {
            // The address is derived as in handlePrint: the stored address first, then the trimmed
            // input field.
            String printerIp = m.printerAddress;
            if (printerIp.length() == 0) {
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                Editable text = binding.secondInputField.getText();
                String typed = text != null ? StringsKt.trim(text.toString()).toString() : null;
                printerIp = typed != null ? typed : "";
            }
            // showDuplexDialog is used only when duplex is reported unsupported, switch1 is off,
            // the address is not a blocked host and the printer name is not a known model. Every
            // other combination opens showPrintDialog.
            if (!m.duplexSupported) {
                ScreenViews binding = m.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                if (!binding.switch1.isChecked()) {
                    ConcurrentHashMap jobs = PrintController.jobs;
                    if (!PrinterUtils.isBlockedHost(printerIp)) {
                        List models = PrinterModels.models;
                        if (!PrinterModels.isKnownModel(m.printerName)) {
                            m.showDuplexDialog(document);
                            return;
                        }
                    }
                }
            }
            m.showPrintDialog(document);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  远程打印配对码对话框
    // ────────────────────────────────────────────────────────────

    private void showRemoteCodeDialog(View v) {
        boolean uptimeLimited = MainActivity.crashReportingStarted;
        MainActivity m = activity;
        // Returns at once when the activity reports it is not alive. Otherwise the dialog held in
        // errorDialog is dismissed, and at the end this dialog takes its place, so repeated opens
        // dismiss the previous one.
        if (!m.isActivityAlive()) return;
        MainActivity.dismissSafely(m.errorDialog);
        MainActivity mainActivity = m;
        LifecycleOwnerKt.getLifecycleScope(mainActivity);

        PrinterDiscovery deviceConnector = m.discoveryManager;
        // discoveryManager must be initialised. It is later passed to the background refresh job
        // and to the confirm button's listener.
        if (deviceConnector == null) {
            Intrinsics.throwUninitializedPropertyAccessException("discoveryManager");
            throw null;
        }
        String currentPrinterIp = m.printerAddress;
        String currentPrinterName = m.printerName;
        Transport currentTransport = m.transport;
        String lastReceivedFile = m.ippPath;
        ConnectCallback lifecycleScope = new ConnectCallback(mainActivity);
        // The two activity callbacks differ only in their mode. Mode 6 goes to the change-printer
        // opener and mode 7 to the read-QR listener.
        MainActivityCallback onPrintCallback = new MainActivityCallback(mainActivity, 6);
        MainActivityCallback onCancelCallback = new MainActivityCallback(mainActivity, 7);

        // Uses a full-screen light theme without an action bar. Feature 1 removes the title, and
        // window flag 128 keeps the screen on while the dialog's window is showing.
        Dialog dialog = new Dialog(mainActivity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.requestWindowFeature(1);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(128);
        }

        CompletableJob parentJob = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
        // One scope backs all of this dialog's coroutine work. SupervisorJob keeps one failing
        // child from cancelling its siblings, the Main dispatcher lets launched work touch views,
        // and ErrorHandler is installed as the exception handler. The dismiss listener and every
        // listener that launches work receive this same scope.
        CoroutineScope scopeHolder = CoroutineScopeKt.CoroutineScope(parentJob.plus(Dispatchers.getMain()).plus(new ErrorHandler(CoroutineExceptionHandler.Key, 2)));
        float density = mainActivity.getResources().getDisplayMetrics().density;

        // 中继地址或系统打印时改用网关记录的打印机
        Ref.ObjectRef rawPrinterIp = new Ref.ObjectRef();
        String initialIp;
        // The activity's address is kept only when it is non-blank, not a remote host, not a
        // blocked host and, after trimming, not the literal system.print marker. In every other
        // case the gateway relay's recorded printer address is used.
        if (!StringsKt.isBlank(currentPrinterIp)) {
            ConcurrentHashMap jobs = PrintController.jobs;
            if (!PrinterUtils.isRemoteHost(currentPrinterIp) && !PrinterUtils.isBlockedHost(currentPrinterIp)
                    && !Intrinsics.areEqual(StringsKt.trim(currentPrinterIp).toString(), "system.print")) {
                initialIp = currentPrinterIp;
            } else {
                HomeGatewayRelay gatewayRelay = HomeGatewayRelay.instance;
                initialIp = HomeGatewayRelay.printerIp;
            }
        } else {
            HomeGatewayRelay gatewayRelay = HomeGatewayRelay.instance;
            initialIp = HomeGatewayRelay.printerIp;
        }
        rawPrinterIp.element = initialIp;
        Ref.ObjectRef resolvedPrinterName = new Ref.ObjectRef();
        // The relay's printer name replaces the activity's whenever the chosen address is blank or
        // differs from the activity's, in effect whenever the relay's address won. A blank relay
        // name falls back to a string resource. Example: a usable local address keeps the
        // activity's own printer name.
        if (StringsKt.isBlank(initialIp) || !currentPrinterIp.equals(rawPrinterIp.element)) {
            HomeGatewayRelay gatewayRelay = HomeGatewayRelay.instance;
            String hgName = HomeGatewayRelay.printerName;
            if (StringsKt.isBlank(hgName)) hgName = mainActivity.getString(2131624449);
            currentPrinterName = hgName;
        }
        resolvedPrinterName.element = currentPrinterName;
        Ref.ObjectRef resolvedTransport = new Ref.ObjectRef();
        // Any transport other than IPP_631, null included, is treated as RAW_9100.
        resolvedTransport.element = currentTransport != Transport.IPP_631 ? Transport.RAW_9100 : Transport.IPP_631;
        Ref.ObjectRef resolvedFile = new Ref.ObjectRef();
        resolvedFile.element = lastReceivedFile;
        Ref.ObjectRef pairingCode = new Ref.ObjectRef();
        HomeGatewayRelay codeRelay = HomeGatewayRelay.instance;
        // The pairing code is fetched or created once here and kept in a Ref, so any holder can
        // replace it later and all holders see the new value.
        pairingCode.element = HomeGatewayRelay.getOrCreatePairingCode(mainActivity);

        LinearLayout container = new LinearLayout(mainActivity);
        container.setOrientation(1);
        container.setBackgroundColor(Color.parseColor("#F3F5F9"));
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        // Header row
        LinearLayout headerRow = new LinearLayout(mainActivity);
        headerRow.setOrientation(0);
        headerRow.setGravity(16);
        headerRow.setPadding((int) (14 * density), (int) (12 * density), (int) (14 * density), (int) (10 * density));
        headerRow.setBackgroundColor(-1);

        TextView headerTitle = new TextView(mainActivity);
        headerTitle.setText(mainActivity.getString(2131624469));
        headerTitle.setTextColor(Color.parseColor("#1E293B"));
        headerTitle.setTextSize(15.5f);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        headerTitle.setMaxLines(2);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        titleParams.setMarginEnd((int) (8 * density));
        headerTitle.setLayoutParams(titleParams);

        MaterialButton copyButton = new MaterialButton(mainActivity, null);
        copyButton.setText(mainActivity.getString(2131624468));
        copyButton.setTextSize(12.0f);
        copyButton.setAllCaps(false);
        copyButton.setInsetTop(0); copyButton.setInsetBottom(0);
        copyButton.setMinWidth(0); copyButton.setMinimumWidth(0);
        copyButton.setMinHeight(0); copyButton.setMinimumHeight(0);
        copyButton.setMaxLines(1);
        copyButton.setEllipsize(TextUtils.TruncateAt.END);
        copyButton.setCornerRadius((int) (8 * density));
        copyButton.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
        copyButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
        copyButton.setTextColor(Color.parseColor("#B45309"));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-2, (int) (34 * density));
        copyParams.setMarginEnd((int) (6 * density));
        copyButton.setLayoutParams(copyParams);
        // The note banner uses LinkClickListener mode 0, the two website buttons modes 1 and 2,
        // and this header button mode 3. The help button only receives the dialog.
        copyButton.setOnClickListener(new LinkClickListener(mainActivity, 3));

        MaterialButton helpButton = new MaterialButton(mainActivity, null);
        helpButton.setText(mainActivity.getString(2131623992));
        helpButton.setTextSize(12.0f);
        helpButton.setAllCaps(false);
        helpButton.setInsetTop(0); helpButton.setInsetBottom(0);
        helpButton.setMinWidth(0); helpButton.setMinimumWidth(0);
        helpButton.setMinHeight(0); helpButton.setMinimumHeight(0);
        helpButton.setMaxLines(1);
        helpButton.setEllipsize(TextUtils.TruncateAt.END);
        helpButton.setCornerRadius((int) (8 * density));
        helpButton.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
        helpButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EFF6FF")));
        helpButton.setTextColor(Color.parseColor("#2563EB"));
        helpButton.setLayoutParams(new LinearLayout.LayoutParams(-2, (int) (34 * density)));
        helpButton.setOnClickListener(new DismissClickListener(dialog, 2));

        headerRow.addView(headerTitle);
        headerRow.addView(copyButton);
        headerRow.addView(helpButton);
        container.addView(headerRow);

        // Relay node selector
        LinearLayout binSection = new LinearLayout(mainActivity);
        binSection.setOrientation(0);
        binSection.setGravity(16);
        binSection.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (10 * density));
        binSection.setBackgroundColor(-1);

        TextView binLabel = new TextView(mainActivity);
        binLabel.setText(mainActivity.getString(2131624481));
        binLabel.setTextColor(Color.parseColor("#475569"));
        binLabel.setTextSize(12.5f);
        binLabel.setTypeface(Typeface.DEFAULT_BOLD);
        binSection.addView(binLabel);

        HorizontalScrollView binScroll = new HorizontalScrollView(mainActivity);
        binScroll.setHorizontalScrollBarEnabled(false);
        binScroll.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));

        LinearLayout binButtons = new LinearLayout(mainActivity);
        binButtons.setOrientation(0);
        binButtons.setGravity(16);

        // Each relay option is paired with its index: -1 for the default entry, then 0 to n - 1
        // for relay nodes labelled with index + 1. Two nodes give (-1, default), (0, 1), (1, 2).
        // This list is styled as a group and later gives each label its own RelaySelectListener.
        ArrayList binPairs = new ArrayList();
        TextView defaultBtn = PageUtils.createLabel(mainActivity, density, mainActivity.getString(2131624479));
        binButtons.addView(defaultBtn);
        binPairs.add(new Pair(-1, defaultBtn));

        // The node list is read only for its size when the row is built.
        int nodeCount = HomeGatewayRelay.getRelayNodes(mainActivity).size();
        for (int ni = 0; ni < nodeCount; ni++) {
            Object[] args = {ni + 1};
            TextView nodeBtn = PageUtils.createLabel(mainActivity, density, mainActivity.getString(2131624480, args));
            binButtons.addView(nodeBtn);
            binPairs.add(new Pair(ni, nodeBtn));
        }

        PageUtils.styleOptions(mainActivity, binPairs, density);
        binScroll.addView(binButtons);
        binSection.addView(binScroll);
        container.addView(binSection);

        // Mode tabs
        LinearLayout bottomBar = new LinearLayout(mainActivity);
        bottomBar.setOrientation(0);
        bottomBar.setPadding((int) (14 * density), (int) (10 * density), (int) (14 * density), (int) (6 * density));

        MaterialButton primaryButton = new MaterialButton(mainActivity, null);
        primaryButton.setText(mainActivity.getString(2131624492));
        primaryButton.setTextSize(12.5f);
        primaryButton.setAllCaps(false);
        primaryButton.setInsetTop(0); primaryButton.setInsetBottom(0);
        primaryButton.setMinWidth(0); primaryButton.setMinimumWidth(0);
        primaryButton.setMinHeight((int) (40 * density));
        primaryButton.setMinimumHeight((int) (40 * density));
        primaryButton.setMaxLines(2);
        primaryButton.setEllipsize(TextUtils.TruncateAt.END);
        primaryButton.setCornerRadius((int) (10 * density));
        primaryButton.setPadding((int) (8 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        primaryParams.setMarginEnd((int) (6 * density));
        primaryButton.setLayoutParams(primaryParams);

        MaterialButton secondaryButton = new MaterialButton(mainActivity, null);
        secondaryButton.setText(mainActivity.getString(2131624493));
        secondaryButton.setTextSize(12.5f);
        secondaryButton.setAllCaps(false);
        secondaryButton.setInsetTop(0); secondaryButton.setInsetBottom(0);
        secondaryButton.setMinWidth(0); secondaryButton.setMinimumWidth(0);
        secondaryButton.setMinHeight((int) (40 * density));
        secondaryButton.setMinimumHeight((int) (40 * density));
        secondaryButton.setMaxLines(2);
        secondaryButton.setEllipsize(TextUtils.TruncateAt.END);
        secondaryButton.setCornerRadius((int) (10 * density));
        secondaryButton.setPadding((int) (8 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        secondaryParams.setMarginStart((int) (6 * density));
        secondaryButton.setLayoutParams(secondaryParams);

        bottomBar.addView(primaryButton);
        bottomBar.addView(secondaryButton);
        container.addView(bottomBar);

        // Scrollable content
        ScrollView contentScroll = new ScrollView(mainActivity);
        // Height 0 with weight 1 makes the scroll area fill the vertical space left below the
        // header, relay row and tab bar.
        contentScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout contentCard = new LinearLayout(mainActivity);
        contentCard.setOrientation(1);
        contentCard.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (24 * density));
        contentScroll.addView(contentCard);
        container.addView(contentScroll);

        // Note banner
        LinearLayout noteBanner = new LinearLayout(mainActivity);
        noteBanner.setOrientation(1);
        noteBanner.setPadding((int) (13 * density), (int) (10 * density), (int) (13 * density), (int) (10 * density));
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(-1, -2);
        bannerParams.bottomMargin = (int) (10 * density);
        noteBanner.setLayoutParams(bannerParams);
        GradientDrawable bannerBg = new GradientDrawable();
        bannerBg.setColor(Color.parseColor("#FFFBEB"));
        bannerBg.setCornerRadius((int) (11 * density));
        bannerBg.setStroke((int) (1 * density), Color.parseColor("#F59E0B"));
        noteBanner.setBackground(bannerBg);
        noteBanner.setOnClickListener(new LinkClickListener(mainActivity, 0));

        TextView bannerText = new TextView(mainActivity);
        bannerText.setText(mainActivity.getString(2131624486));
        bannerText.setTextSize(12.0f);
        bannerText.setTextColor(Color.parseColor("#92400E"));
        bannerText.setLineSpacing(0.0f, 1.25f);
        noteBanner.addView(bannerText);
        contentCard.addView(noteBanner);

        // Pairing panel (status + pairing code)
        LinearLayout pairingPanel = new LinearLayout(mainActivity);
        pairingPanel.setOrientation(1);

        // Status card
        LinearLayout statusCard = new LinearLayout(mainActivity);
        statusCard.setOrientation(1);
        statusCard.setPadding((int) (14 * density), (int) (12 * density), (int) (14 * density), (int) (12 * density));
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setColor(-1);
        statusBg.setCornerRadius((int) (12 * density));
        statusBg.setStroke((int) (1 * density), Color.parseColor("#CBD5E1"));
        statusCard.setBackground(statusBg);

        TextView statusTitle = new TextView(mainActivity);
        statusTitle.setText(mainActivity.getString(2131624450));
        statusTitle.setTextColor(Color.parseColor("#475569"));
        statusTitle.setTextSize(12.5f);

        TextView statusValue = new TextView(mainActivity);
        // When an address was resolved, the status shows a marker prefix and the resolved name.
        // Otherwise it shows the same fallback string used when the relay has no name.
        statusValue.setText(!StringsKt.isBlank((CharSequence) rawPrinterIp.element)
                ? "\ud83d\udfe2 " + resolvedPrinterName.element
                : mainActivity.getString(2131624449));
        statusValue.setTextColor(Color.parseColor("#0F172A"));
        statusValue.setTextSize(15.0f);
        statusValue.setTypeface(Typeface.DEFAULT_BOLD);
        statusValue.setPadding(0, (int) (4 * density), 0, (int) (8 * density));

        MaterialButton changePrinterBtn = new MaterialButton(mainActivity, null);
        changePrinterBtn.setText(mainActivity.getString(2131624458));
        changePrinterBtn.setTextSize(12.5f);
        changePrinterBtn.setAllCaps(false);

        statusCard.addView(statusTitle);
        statusCard.addView(statusValue);
        statusCard.addView(changePrinterBtn);
        pairingPanel.addView(statusCard);

        // Pairing code card
        LinearLayout pairingCard = new LinearLayout(mainActivity);
        pairingCard.setOrientation(1);
        pairingCard.setGravity(1);
        pairingCard.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));
        LinearLayout.LayoutParams pairingCardParams = new LinearLayout.LayoutParams(-1, -2);
        pairingCardParams.topMargin = (int) (12 * density);
        pairingCard.setLayoutParams(pairingCardParams);
        GradientDrawable pairingBg = new GradientDrawable();
        pairingBg.setColor(-1);
        pairingBg.setCornerRadius((int) (14 * density));
        pairingBg.setStroke((int) (2 * density), Color.parseColor("#2563EB"));
        pairingCard.setBackground(pairingBg);

        TextView pairingLabel = new TextView(mainActivity);
        pairingLabel.setText(mainActivity.getString(2131624465));
        pairingLabel.setTextColor(Color.parseColor("#475569"));
        pairingLabel.setTextSize(13.0f);
        pairingLabel.setGravity(17);

        TextView codeText = new TextView(mainActivity);
        int[][] codeTable = PairingCodec.codeTable;
        // The code text and the bitmap are both drawn from the pairing code's value at build time.
        // The refresh job launched below also receives these two views.
        codeText.setText(PairingCodec.formatCodeGroups((String) pairingCode.element));
        codeText.setTextColor(Color.parseColor("#1D4ED8"));
        codeText.setTextSize(34.0f);
        codeText.setTypeface(Typeface.DEFAULT_BOLD);
        codeText.setGravity(17);
        codeText.setPadding(0, (int) (6 * density), 0, (int) (8 * density));

        ImageView qrImageView = new ImageView(mainActivity);
        int qrSize = (int) (200 * density);
        qrImageView.setLayoutParams(new LinearLayout.LayoutParams(qrSize, qrSize));
        qrImageView.setImageBitmap(PairingCodec.renderCode((String) pairingCode.element, 520));

        LinearLayout codeButtonRow = new LinearLayout(mainActivity);
        codeButtonRow.setOrientation(0);
        codeButtonRow.setGravity(17);
        LinearLayout.LayoutParams codeButtonRowParams = new LinearLayout.LayoutParams(-1, -2);
        codeButtonRowParams.topMargin = (int) (10 * density);
        codeButtonRow.setLayoutParams(codeButtonRowParams);

        MaterialButton saveButton = new MaterialButton(mainActivity, null);
        saveButton.setText(mainActivity.getString(2131624460));
        saveButton.setTextSize(12.5f);
        saveButton.setAllCaps(false);
        saveButton.setInsetTop(0); saveButton.setInsetBottom(0);
        saveButton.setMinWidth(0); saveButton.setMinimumWidth(0);
        saveButton.setMinHeight(0); saveButton.setMinimumHeight(0);
        saveButton.setMaxLines(1);
        saveButton.setEllipsize(TextUtils.TruncateAt.END);
        saveButton.setCornerRadius((int) (9 * density));
        saveButton.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        // Weights 1.25 and 1.0 split the row's width between the two buttons in that ratio, after
        // the 6 dp margins.
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, (int) (38 * density), 1.25f);
        saveParams.setMarginEnd((int) (6 * density));
        saveButton.setLayoutParams(saveParams);

        MaterialButton cancelButton2 = new MaterialButton(mainActivity, null);
        cancelButton2.setText(mainActivity.getString(2131624454));
        cancelButton2.setTextSize(12.5f);
        cancelButton2.setAllCaps(false);
        cancelButton2.setInsetTop(0); cancelButton2.setInsetBottom(0);
        cancelButton2.setMinWidth(0); cancelButton2.setMinimumWidth(0);
        cancelButton2.setMinHeight(0); cancelButton2.setMinimumHeight(0);
        cancelButton2.setMaxLines(1);
        cancelButton2.setEllipsize(TextUtils.TruncateAt.END);
        cancelButton2.setCornerRadius((int) (9 * density));
        cancelButton2.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, (int) (38 * density), 1.0f);
        cancelParams.setMarginStart((int) (6 * density));
        cancelButton2.setLayoutParams(cancelParams);

        codeButtonRow.addView(saveButton);
        codeButtonRow.addView(cancelButton2);

        TextView statusHint = new TextView(mainActivity);
        HomeGatewayRelay hintRelay = HomeGatewayRelay.instance;
        // The hint and confirm-button texts are picked from HomeGatewayRelay.active as it stands
        // when the dialog is built. The status callback installed later receives both views.
        statusHint.setText(mainActivity.getString(HomeGatewayRelay.active ? 2131624471 : 2131624472));
        statusHint.setTextColor(Color.parseColor("#047857"));
        statusHint.setTextSize(12.5f);
        statusHint.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));
        LinearLayout.LayoutParams statusHintParams = new LinearLayout.LayoutParams(-1, -2);
        statusHintParams.topMargin = (int) (10 * density);
        statusHint.setLayoutParams(statusHintParams);
        GradientDrawable statusHintBg = new GradientDrawable();
        statusHintBg.setColor(Color.parseColor("#ECFDF5"));
        statusHintBg.setCornerRadius((int) (8 * density));
        statusHint.setBackground(statusHintBg);

        MaterialButton confirmButton = new MaterialButton(mainActivity, null);
        int confirmBtnText = HomeGatewayRelay.active ? 2131624462 : 2131624461;
        confirmButton.setText(mainActivity.getString(confirmBtnText));
        confirmButton.setTextSize(13.5f);
        confirmButton.setAllCaps(false);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, -2);
        confirmParams.topMargin = (int) (8 * density);
        confirmButton.setLayoutParams(confirmParams);

        pairingCard.addView(pairingLabel);
        pairingCard.addView(codeText);
        pairingCard.addView(qrImageView);
        pairingCard.addView(codeButtonRow);
        pairingCard.addView(statusHint);
        pairingCard.addView(confirmButton);
        pairingPanel.addView(pairingCard);

        // Input panel (manual code entry)
        LinearLayout inputPanel = new LinearLayout(mainActivity);
        inputPanel.setOrientation(1);
        // The manual-entry panel starts GONE. switchLayoutMode near the end decides which tab
        // actually shows first.
        inputPanel.setVisibility(8);
        LinearLayout inputCard = new LinearLayout(mainActivity);
        inputCard.setOrientation(1);
        inputCard.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));
        GradientDrawable inputCardBg = new GradientDrawable();
        inputCardBg.setColor(-1);
        inputCardBg.setCornerRadius((int) (14 * density));
        inputCardBg.setStroke((int) (1 * density), Color.parseColor("#CBD5E1"));
        inputCard.setBackground(inputCardBg);

        TextView inputLabel = new TextView(mainActivity);
        inputLabel.setText(mainActivity.getString(2131624463));
        inputLabel.setTextColor(Color.parseColor("#334155"));
        inputLabel.setTextSize(13.0f);
        inputLabel.setLineSpacing(0.0f, 1.25f);

        EditText inputField = new EditText(mainActivity);
        inputField.setHint(mainActivity.getString(2131624478));
        inputField.setInputType(528529);
        // The filters upper-case typed text and cap it at 12 characters. The field is prefilled
        // with the last connected code from the remote preferences, or left empty when none is
        // stored.
        InputFilter[] codeFilters = {new InputFilter.AllCaps(), new InputFilter.LengthFilter(12)};
        inputField.setFilters(codeFilters);
        inputField.setTextSize(20.0f);
        inputField.setTypeface(Typeface.DEFAULT_BOLD);
        inputField.setGravity(17);
        inputField.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
        SharedPreferences prefs = mainActivity.getSharedPreferences("zallevex_remote_prefs", 0);
        String savedCode = prefs.getString("last_connected_remote_code", "");
        inputField.setText(savedCode != null ? savedCode : "");
        LinearLayout.LayoutParams inputFieldParams = new LinearLayout.LayoutParams(-1, -2);
        inputFieldParams.topMargin = (int) (12 * density);
        inputFieldParams.bottomMargin = (int) (8 * density);
        inputField.setLayoutParams(inputFieldParams);
        GradientDrawable inputFieldBg = new GradientDrawable();
        inputFieldBg.setColor(Color.parseColor("#F1F5F9"));
        inputFieldBg.setCornerRadius((int) (10 * density));
        inputFieldBg.setStroke((int) (1 * density), Color.parseColor("#94A3B8"));
        inputField.setBackground(inputFieldBg);

        EditText aliasField = new EditText(mainActivity);
        aliasField.setHint(mainActivity.getString(2131624477));
        aliasField.setTextSize(13.0f);
        aliasField.setSingleLine(true);
        aliasField.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));
        LinearLayout.LayoutParams aliasFieldParams = new LinearLayout.LayoutParams(-1, -2);
        aliasFieldParams.bottomMargin = (int) (10 * density);
        aliasField.setLayoutParams(aliasFieldParams);
        GradientDrawable aliasFieldBg = new GradientDrawable();
        aliasFieldBg.setColor(Color.parseColor("#F8FAFC"));
        aliasFieldBg.setCornerRadius((int) (9 * density));
        aliasFieldBg.setStroke((int) (1 * density), Color.parseColor("#CBD5E1"));
        aliasField.setBackground(aliasFieldBg);

        MaterialButton restoreButton = new MaterialButton(mainActivity, null);
        restoreButton.setText(mainActivity.getString(2131624452));
        restoreButton.setTextSize(14.0f);
        restoreButton.setAllCaps(false);
        restoreButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        MaterialButton readQrImageButton = new MaterialButton(mainActivity, null);
        readQrImageButton.setText(mainActivity.getString(2131624459));
        readQrImageButton.setTextSize(13.5f);
        readQrImageButton.setAllCaps(false);
        LinearLayout.LayoutParams readQrImageParams = new LinearLayout.LayoutParams(-1, -2);
        readQrImageParams.topMargin = (int) (8 * density);
        readQrImageButton.setLayoutParams(readQrImageParams);

        TextView tipText = new TextView(mainActivity);
        tipText.setText(mainActivity.getString(2131624467));
        tipText.setTextColor(Color.parseColor("#64748B"));
        tipText.setTextSize(12.0f);
        tipText.setPadding(0, (int) (10 * density), 0, 0);

        inputCard.addView(inputLabel);
        inputCard.addView(inputField);
        inputCard.addView(aliasField);
        inputCard.addView(restoreButton);
        inputCard.addView(readQrImageButton);
        inputCard.addView(tipText);

        // Saved codes card
        LinearLayout savedCodesCard = new LinearLayout(mainActivity);
        savedCodesCard.setOrientation(1);
        savedCodesCard.setPadding((int) (14 * density), (int) (12 * density), (int) (14 * density), PageUtils.dp(12, density));
        LinearLayout.LayoutParams savedCodesParams = new LinearLayout.LayoutParams(-1, -2);
        savedCodesParams.bottomMargin = PageUtils.dp(12, density);
        savedCodesCard.setLayoutParams(savedCodesParams);
        GradientDrawable savedCodesBg = new GradientDrawable();
        savedCodesBg.setColor(-1);
        savedCodesBg.setCornerRadius(PageUtils.dp(14, density));
        savedCodesBg.setStroke(PageUtils.dp(1, density), Color.parseColor("#BFDBFE"));
        savedCodesCard.setBackground(savedCodesBg);

        TextView savedCodesTitle = new TextView(mainActivity);
        savedCodesTitle.setText(mainActivity.getString(2131624487));
        savedCodesTitle.setTextColor(Color.parseColor("#1E3A8A"));
        savedCodesTitle.setTextSize(13.5f);
        savedCodesTitle.setTypeface(Typeface.DEFAULT_BOLD);
        savedCodesCard.addView(savedCodesTitle);

        LinearLayout savedCodesList = new LinearLayout(mainActivity);
        savedCodesList.setOrientation(1);
        LinearLayout.LayoutParams savedCodesListParams = new LinearLayout.LayoutParams(-1, -2);
        savedCodesListParams.topMargin = PageUtils.dp(8, density);
        savedCodesList.setLayoutParams(savedCodesListParams);
        savedCodesCard.addView(savedCodesList);
        inputPanel.addView(savedCodesCard);
        inputPanel.addView(inputCard);

        // Gateway download hint card
        LinearLayout teamHintCard = new LinearLayout(mainActivity);
        teamHintCard.setOrientation(1);
        teamHintCard.setPadding(PageUtils.dp(14, density), PageUtils.dp(12, density), PageUtils.dp(14, density), PageUtils.dp(12, density));
        LinearLayout.LayoutParams teamHintParamsLocal = new LinearLayout.LayoutParams(-1, -2);
        teamHintParamsLocal.topMargin = PageUtils.dp(12, density);
        teamHintCard.setLayoutParams(teamHintParamsLocal);
        GradientDrawable teamHintBg = new GradientDrawable();
        teamHintBg.setColor(Color.parseColor("#EFF6FF"));
        teamHintBg.setCornerRadius(PageUtils.dp(12, density));
        teamHintBg.setStroke(PageUtils.dp(1, density), Color.parseColor("#BFDBFE"));
        teamHintCard.setBackground(teamHintBg);
        teamHintCard.setVisibility(android.view.View.VISIBLE);

        TextView teamHintTitle = new TextView(mainActivity);
        teamHintTitle.setText("💡 家里无人时如何 24 小时远程打印？（100% 永久免费）\n请访问官方网站 https://printgateway.example 分平台下载对应网关包：\n• 🗄️ 群晖 / 飞牛 fnOS 等 NAS：官网下载『NAS 远程网关包 (.zip)』，支持群晖任务计划免 Docker 10秒部署或飞牛 Compose 部署，浏览器访问 http://NAS的IP:19180 查看 6 位配对码；\n• 💻 Windows / Mac 电脑：官网下载『电脑端网关包 (.zip)』，解压后双击一键运行（支持开机无黑框后台自启），浏览器打开 http://127.0.0.1:19180 查看配对码；\n• 🛜 OpenWrt / iStoreOS 软路由：官网下载『OpenWrt 插件 (.ipk)』，安装后在路由器【服务 -> 星河打印】启用并获取 6 位配对码。\n• 💬 星河打印交流群（QQ群）：100000001");
        teamHintTitle.setTextColor(Color.parseColor("#1E3A8A"));
        teamHintTitle.setTextSize(12.0f);
        teamHintTitle.setLineSpacing(0.0f, 1.25f);

        LinearLayout teamHintRow = new LinearLayout(mainActivity);
        teamHintRow.setOrientation(0);
        LinearLayout.LayoutParams teamHintRowParams = new LinearLayout.LayoutParams(-1, -2);
        teamHintRowParams.topMargin = PageUtils.dp(8, density);
        teamHintRow.setLayoutParams(teamHintRowParams);

        MaterialButton copyTeamLinkBtn = new MaterialButton(mainActivity);
        copyTeamLinkBtn.setText("🌐 打开官网下载各平台网关包");
        copyTeamLinkBtn.setTextSize(12.0f);
        copyTeamLinkBtn.setAllCaps(false);
        copyTeamLinkBtn.setBackgroundColor(Color.parseColor("#2563EB"));
        copyTeamLinkBtn.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams copyTeamLinkParams = new LinearLayout.LayoutParams(0, -2, 1.2f);
        copyTeamLinkParams.setMarginEnd(PageUtils.dp(6, density));
        copyTeamLinkBtn.setLayoutParams(copyTeamLinkParams);
        copyTeamLinkBtn.setOnClickListener(new LinkClickListener(mainActivity, 1));

        MaterialButton copyTeamTextBtn = new MaterialButton(mainActivity);
        copyTeamTextBtn.setText("📋 复制官网网址");
        copyTeamTextBtn.setTextSize(12.0f);
        copyTeamTextBtn.setAllCaps(false);
        copyTeamTextBtn.setBackgroundColor(Color.WHITE);
        copyTeamTextBtn.setTextColor(Color.parseColor("#1D4ED8"));
        LinearLayout.LayoutParams copyTeamTextParams = new LinearLayout.LayoutParams(0, -2, 0.8f);
        copyTeamTextParams.setMarginStart(PageUtils.dp(6, density));
        copyTeamTextBtn.setLayoutParams(copyTeamTextParams);
        copyTeamTextBtn.setOnClickListener(new LinkClickListener(mainActivity, 2));

        teamHintRow.addView(copyTeamLinkBtn);
        teamHintRow.addView(copyTeamTextBtn);

        teamHintCard.addView(teamHintTitle);
        teamHintCard.addView(teamHintRow);
        inputPanel.addView(teamHintCard);

        contentCard.addView(pairingPanel);
        contentCard.addView(inputPanel);

        // Status bar height + padding
        int statusBarHeight;
        // Looks up the platform status_bar_height dimension by name. getIdentifier returns 0 when
        // it is missing, and then 32 dp is assumed.
        int statusBarRes = mainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarRes > 0) {
            statusBarHeight = mainActivity.getResources().getDimensionPixelSize(statusBarRes);
        } else {
            statusBarHeight = PageUtils.dp(32, density);
        }
        int horizontalPad = PageUtils.dp(18, density);
        int topPad = PageUtils.dp(12, density) + statusBarHeight;
        int rightPad = PageUtils.dp(14, density);
        int bottomPad = PageUtils.dp(12, density);
        // Replaces the header's earlier padding so its top clears the status bar. At density 3
        // with a 72 px bar, the top is 36 + 72 = 108 px.
        headerRow.setPadding(horizontalPad, topPad, rightPad, bottomPad);

        // The insets listener is attached to the root container with the fallback bar height,
        // header and content card. requestApplyInsets after show asks the framework to deliver
        // real insets to it.
        InsetsPaddingListener insetsListener = new InsetsPaddingListener(statusBarHeight, headerRow, contentCard, density, 1);
        ViewCompat.setOnApplyWindowInsetsListener(container, insetsListener);

        // statusCallback is a static slot on HomeGatewayRelay, so opening this dialog replaces any
        // callback an earlier one installed. The new callback holds this dialog's scope, hint and
        // confirm button.
        HomeGatewayRelay.statusCallback = new LogMessageCallback(scopeHolder, dialog, statusHint, confirmButton, mainActivity);
        PairingDialogDismissListener dismissListener = new PairingDialogDismissListener(scopeHolder);
        dialog.setOnDismissListener(dismissListener);

        // Both tab listeners receive the two panels and both buttons. They differ only in the
        // trailing mode: 0 on the primary tab and 1 on the secondary.
        LayoutToggleClickListener tabBinding = new LayoutToggleClickListener(pairingPanel, inputPanel, primaryButton, secondaryButton, 0);
        primaryButton.setOnClickListener(tabBinding);
        LayoutToggleClickListener tabBinding2 = new LayoutToggleClickListener(pairingPanel, inputPanel, primaryButton, secondaryButton, 1);
        secondaryButton.setOnClickListener(tabBinding2);

        HomeGatewayRefreshJob launchTask = new HomeGatewayRefreshJob(mainActivity, dialog, pairingCode, codeText, qrImageView, rawPrinterIp, deviceConnector, resolvedPrinterName, resolvedTransport, resolvedFile, statusValue, lifecycleScope, statusHint, confirmButton, pairingPanel, inputPanel, primaryButton, secondaryButton, null);
        // Launched at once on the dialog's scope with an empty extra context, so it runs on the
        // Main dispatcher. It gets every shared Ref and the views it may refresh.
        BuildersKt.launch(scopeHolder, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, launchTask);

        // The change-printer and confirm listeners hold the same printer, transport, file and code
        // Refs as the refresh job.
        ConfigDialogOpener openConfig = new ConfigDialogOpener(onPrintCallback, dialog, rawPrinterIp, resolvedPrinterName, resolvedTransport, resolvedFile, statusValue, pairingCode, confirmButton, mainActivity);
        changePrinterBtn.setOnClickListener(openConfig);
        GatewayShareClickListener printerCb = new GatewayShareClickListener(rawPrinterIp, mainActivity, scopeHolder, resolvedPrinterName, resolvedTransport, resolvedFile, confirmButton, deviceConnector, dialog, lifecycleScope, statusValue, pairingCode);
        confirmButton.setOnClickListener(printerCb);

        ActionClickListener copyCodeCb = new ActionClickListener(mainActivity, 3, pairingCode);
        cancelButton2.setOnClickListener(copyCodeCb);

        // Every relay label, including the default with index -1, gets its own listener carrying
        // that index, the shared Refs, tipText and the full pair list.
        for (Pair pair : (ArrayList<Pair>) binPairs) {
            int nodeIndex = ((Number) pair.getFirst()).intValue();
            ((TextView) pair.getSecond()).setOnClickListener(
                    new RelaySelectListener(mainActivity, nodeIndex, scopeHolder, rawPrinterIp, pairingCode, resolvedPrinterName, resolvedTransport, resolvedFile, tipText, binPairs, density, dialog));
        }

        // The save button's listener gets the resolved-name Ref and pairing code along with the
        // scope and dialog.
        PurchaseActionClickListener restoreCb = new PurchaseActionClickListener(saveButton, mainActivity, resolvedPrinterName, scopeHolder, dialog, pairingCode, 2);
        saveButton.setOnClickListener(restoreCb);

        Ref.ObjectRef submitRef = new Ref.ObjectRef();
        // The listener is built before submitRef holds anything, so during construction
        // submitRef.element is still null. It is filled straight after, so the listener and
        // bindPairingInput must read submitRef.element when clicked, not when created.
        submitRef.element = new SubmitClickListener(density, scopeHolder, lifecycleScope, dialog, mainActivity, inputField, aliasField, savedCodesList, savedCodesCard, tipText, restoreButton, pairingCode, submitRef);
        // Fills the saved-code list after submitRef has been set, passing the same input fields
        // and submitRef that the submit listener uses.
        PageUtils.populateSavedGateways(savedCodesList, mainActivity, savedCodesCard, density, inputField, aliasField, submitRef);

        // The restore and read-QR listeners share the input fields, saved-code views, pairing Ref
        // and submitRef with the submit listener, so any of them can act through the same submit
        // path.
        SwitchingClickListener switchCb = new SwitchingClickListener(density, scopeHolder, lifecycleScope, dialog, mainActivity, inputField, aliasField, savedCodesList, savedCodesCard, tipText, restoreButton, pairingCode, submitRef);
        restoreButton.setOnClickListener(switchCb);

        ConfirmDialogClickListener readQrImageCb = new ConfirmDialogClickListener(onCancelCallback, dialog, inputField, mainActivity, aliasField, pairingCode, tipText, restoreButton, scopeHolder, lifecycleScope, savedCodesList, savedCodesCard, density, submitRef);
        readQrImageButton.setOnClickListener(readQrImageCb);

        ConcurrentHashMap printJobs = PrintController.jobs;
        // Picks the starting tab: true when the activity's printer address is not a remote host,
        // false when it is.
        PageUtils.switchLayoutMode(pairingPanel, inputPanel, primaryButton, secondaryButton, !PrinterUtils.isRemoteHost(currentPrinterIp));
        // The confirm button is styled after its text has already been chosen from the relay
        // state.
        PageUtils.updateButtonStyle(confirmButton, mainActivity);

        dialog.setContentView(container);
        // The dialog is shown only while the activity is neither finishing nor destroyed, and any
        // Throwable from show or the insets request is swallowed. errorDialog is assigned in every
        // case, so the next call can dismiss even a dialog that never appeared.
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            try {
                dialog.show();
                ViewCompat.requestApplyInsets(container);
            } catch (Throwable ignored) {}
        }
        m.errorDialog = dialog;
    }
}
