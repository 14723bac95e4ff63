/*
 * Handles a click in the print options dialog and then shows those options again with the same
 * state. The constructor used fixes mode: the first constructor sets mode 0 with a PrinterUiAction
 * target, and the second sets mode 1 with a MainActivityCallback target. On click, either mode
 * runs recover, hands the current count to its target, rebinds the copy button through PageUtils,
 * and calls PageUtils.showPrintOptions with every captured view, map and Ref holder. The maps and
 * Ref holders are held by reference, so values other code stores in them before the click are the
 * ones this listener reads and passes on.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import app.printer.PrintStageMapper;
import app.printer.PrinterUiAction;
import app.render.PageUtils;
import kotlin.Function;
import kotlin.jvm.internal.Ref;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch. It is 0 or 1 here, and any value other than 0 takes the mode 1
     * branch.
     */
    public final int mode;
    /**
     * Holds either a PrinterUiAction or a MainActivityCallback, depending on mode. onClick casts
     * it by mode, so pairing a mode with the other target type fails with a ClassCastException on
     * click.
     */
    public final Function target;
    public final ActivityAction $recover;
    /**
     * The count is read through the holder at click time rather than copied at construction, so a
     * value set between construction and click is the one used.
     */
    public final Ref.IntRef $count;
    public final MaterialButton $copyButton;
    public final MainActivityCallback $updateCopies;
    public final MainActivity $activity;
    public final LinkedHashMap $pageFontSizes;
    public final LinkedHashMap $pageParagraphStyles;
    public final Ref.BooleanRef $useParagraphStyles;
    public final HashMap $pageFonts;
    public final HashMap $pageBoldOverrides;
    public final HashMap $pageItalicOverrides;
    public final HashMap $pageLineSpacings;
    public final HashMap $pageLetterSpacings;
    public final Ref.ObjectRef $renderKey;
    public final Ref.ObjectRef $cacheKey;
    public final TextView $font1;
    public final String $fileName;
    public final Ref.IntRef $pageSize;
    public final TextView $font2;
    public final MaterialButton $bold;
    public final TextView $font3;
    public final MaterialButton $italic;
    public final MaterialButton $spacing;
    public final String $selectedStyle;
    public final PrintStageMapper $settings;
    public final int $initialIndex;
    public final MaterialButton $fontNext;
    public final MainActivityCallback $updatePages;
    public final String $defaultStyle;
    public final Dialog $dialog;
    public final Ref.IntRef $pageMargin;
    public final Ref.BooleanRef $useMargin;
    public final ZoomablePreviewView $previewView;
    public final boolean $updatePreview;
    public final LinearLayout $optionsView;
    public final Ref.LongRef $pageSpacing;
    public final PrintJobConfig $printController;

    /**
     * Mode 0 constructor, which stores uiAction as the target. Its parameter order differs from
     * the mode 1 constructor, so a caller must match arguments by name and not by position.
     */
    public ActionClickListener(int initialIndex, PrintStageMapper settings, PrinterUiAction uiAction, MainActivityCallback updateCopies, MainActivityCallback updatePages, ActivityAction recover, PrintJobConfig printController, Dialog dialog, LinearLayout optionsView, TextView font1, TextView font2, TextView font3, MaterialButton copyButton, MaterialButton bold, MaterialButton italic, MaterialButton spacing, MaterialButton fontNext, MainActivity activity, ZoomablePreviewView previewView, String fileName, String selectedStyle, String defaultStyle, HashMap pageFonts, HashMap pageBoldOverrides, HashMap pageItalicOverrides, HashMap pageLineSpacings, HashMap pageLetterSpacings, LinkedHashMap pageFontSizes, LinkedHashMap pageParagraphStyles, Ref.BooleanRef useParagraphStyles, Ref.BooleanRef useMargin, Ref.IntRef count, Ref.IntRef pageSize, Ref.IntRef pageMargin, Ref.LongRef pageSpacing, Ref.ObjectRef renderKey, Ref.ObjectRef cacheKey, boolean updatePreview) {
        this.mode = 0;
        this.target = uiAction;
        this.$recover = recover;
        this.$count = count;
        this.$copyButton = copyButton;
        this.$updateCopies = updateCopies;
        this.$activity = activity;
        this.$pageFontSizes = pageFontSizes;
        this.$pageParagraphStyles = pageParagraphStyles;
        this.$useParagraphStyles = useParagraphStyles;
        this.$pageFonts = pageFonts;
        this.$pageBoldOverrides = pageBoldOverrides;
        this.$pageItalicOverrides = pageItalicOverrides;
        this.$pageLineSpacings = pageLineSpacings;
        this.$pageLetterSpacings = pageLetterSpacings;
        this.$renderKey = renderKey;
        this.$cacheKey = cacheKey;
        this.$font1 = font1;
        this.$fileName = fileName;
        this.$pageSize = pageSize;
        this.$font2 = font2;
        this.$bold = bold;
        this.$font3 = font3;
        this.$italic = italic;
        this.$spacing = spacing;
        this.$selectedStyle = selectedStyle;
        this.$settings = settings;
        this.$initialIndex = initialIndex;
        this.$fontNext = fontNext;
        this.$updatePages = updatePages;
        this.$defaultStyle = defaultStyle;
        this.$dialog = dialog;
        this.$pageMargin = pageMargin;
        this.$useMargin = useMargin;
        this.$previewView = previewView;
        this.$updatePreview = updatePreview;
        this.$optionsView = optionsView;
        this.$pageSpacing = pageSpacing;
        this.$printController = printController;
    }

    /**
     * Both branches call recover.invoke() before reading count.element. Any change invoke() makes to count is
     * therefore seen by the action, the copy picker and the options.
     */
    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // This cast depends on the first constructor having stored a PrinterUiAction in
                // target.
                PrinterUiAction uiAction = (PrinterUiAction) this.target;
                this.$recover.invoke();
                // Passes the current count with a fixed second argument of 90 to the UI action.
                uiAction.invoke(this.$count.element, 90);
                // Rebinds the copy button to updateCopies and the same count holder, so the button
                // keeps working on the shared value after the dialog is rebuilt.
                PageUtils.configureActionButton(this.$copyButton, this.$updateCopies, this.$count, this.$activity);
                // Rebuilds the options view. Passing the same maps and holders keeps per-page
                // font, style and spacing edits across each re-show.
                PageUtils.showPrintOptions(this.$initialIndex, this.$settings, this.$updateCopies, this.$updatePages, this.$printController, this.$dialog, this.$optionsView, this.$font1, this.$font2, this.$font3, this.$bold, this.$italic, this.$spacing, this.$copyButton, this.$fontNext, this.$activity, this.$previewView, this.$fileName, this.$selectedStyle, this.$defaultStyle, this.$pageFonts, this.$pageBoldOverrides, this.$pageItalicOverrides, this.$pageLineSpacings, this.$pageLetterSpacings, this.$pageFontSizes, this.$pageParagraphStyles, this.$useParagraphStyles, this.$useMargin, this.$count, this.$pageSize, this.$pageMargin, this.$pageSpacing, this.$renderKey, this.$cacheKey, this.$updatePreview);
                return;
            }
            default: {
                // This cast depends on the second constructor having stored a
                // MainActivityCallback, or null, in target.
                MainActivityCallback mainActivityCallback = (MainActivityCallback) this.target;
                // A null callback makes the click do nothing: recover.invoke() is skipped and the
                // options are not shown again.
                if (mainActivityCallback != null) {
                    this.$recover.invoke();
                    mainActivityCallback.invoke(this.$count.element);
                    // Mode 1 rebinds the button as a filter button that uses updatePages and
                    // fileName, where mode 0 uses configureActionButton with updateCopies.
                    PageUtils.configureFilterButton(this.$copyButton, this.$updatePages, this.$count, this.$fileName, this.$activity);
                    // The argument order differs from the mode 0 call: fontNext comes before
                    // copyButton, and selectedStyle and defaultStyle come before fileName. Keep
                    // each call matched to its own PageUtils signature, and don't copy one call
                    // over the other.
                    PageUtils.showPrintOptions(this.$initialIndex, this.$settings, this.$updateCopies, this.$updatePages, this.$printController, this.$dialog, this.$optionsView, this.$font1, this.$font2, this.$font3, this.$bold, this.$italic, this.$spacing, this.$fontNext, this.$copyButton, this.$activity, this.$previewView, this.$selectedStyle, this.$defaultStyle, this.$fileName, this.$pageFonts, this.$pageBoldOverrides, this.$pageItalicOverrides, this.$pageLineSpacings, this.$pageLetterSpacings, this.$pageFontSizes, this.$pageParagraphStyles, this.$useParagraphStyles, this.$useMargin, this.$count, this.$pageSize, this.$pageMargin, this.$pageSpacing, this.$renderKey, this.$cacheKey, this.$updatePreview);
                    return;
                }
                return;
            }
        }
    }

    public ActionClickListener(MainActivityCallback callback, ActivityAction recover, Ref.IntRef count, MaterialButton copyButton, MainActivityCallback updatePages, String fileName, MainActivity activity, LinkedHashMap pageFontSizes, LinkedHashMap pageParagraphStyles, Ref.BooleanRef useParagraphStyles, HashMap pageFonts, HashMap pageBoldOverrides, HashMap pageItalicOverrides, HashMap pageLineSpacings, HashMap pageLetterSpacings, Ref.ObjectRef renderKey, Ref.ObjectRef cacheKey, TextView font1, String selectedStyle, Ref.IntRef pageSize, TextView font2, MaterialButton bold, TextView font3, MaterialButton italic, MaterialButton spacing, String defaultStyle, PrintStageMapper settings, int initialIndex, MaterialButton fontNext, MainActivityCallback updateCopies, Dialog dialog, Ref.IntRef pageMargin, Ref.BooleanRef useMargin, ZoomablePreviewView previewView, boolean updatePreview, LinearLayout optionsView, Ref.LongRef pageSpacing, PrintJobConfig printController) {
        // Mode 1 constructor. Its callback may be null, which makes onClick a no-op.
        this.mode = 1;
        this.target = callback;
        this.$recover = recover;
        this.$count = count;
        this.$copyButton = copyButton;
        this.$updatePages = updatePages;
        this.$fileName = fileName;
        this.$activity = activity;
        this.$pageFontSizes = pageFontSizes;
        this.$pageParagraphStyles = pageParagraphStyles;
        this.$useParagraphStyles = useParagraphStyles;
        this.$pageFonts = pageFonts;
        this.$pageBoldOverrides = pageBoldOverrides;
        this.$pageItalicOverrides = pageItalicOverrides;
        this.$pageLineSpacings = pageLineSpacings;
        this.$pageLetterSpacings = pageLetterSpacings;
        this.$renderKey = renderKey;
        this.$cacheKey = cacheKey;
        this.$font1 = font1;
        this.$selectedStyle = selectedStyle;
        this.$pageSize = pageSize;
        this.$font2 = font2;
        this.$bold = bold;
        this.$font3 = font3;
        this.$italic = italic;
        this.$spacing = spacing;
        this.$defaultStyle = defaultStyle;
        this.$settings = settings;
        this.$initialIndex = initialIndex;
        this.$fontNext = fontNext;
        this.$updateCopies = updateCopies;
        this.$dialog = dialog;
        this.$pageMargin = pageMargin;
        this.$useMargin = useMargin;
        this.$previewView = previewView;
        this.$updatePreview = updatePreview;
        this.$optionsView = optionsView;
        this.$pageSpacing = pageSpacing;
        this.$printController = printController;
    }
}
