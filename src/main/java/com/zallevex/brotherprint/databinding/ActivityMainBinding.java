/*
 * Holds typed references to the views of the activity_main layout, whose root is a ScrollView, so
 * callers reach each view through a final field instead of searching the tree by ID each time.
 * Callers get an instance from inflate, which inflates the layout and can attach it to a parent,
 * or from bind, when the view tree already exists. Both paths end in bind, which finds each
 * field's view by the ID of the same name and passes them all to the private constructor. If any
 * view is absent, bind throws a NullPointerException naming that ID, so an instance exists only
 * when every listed view was found.
 */
package com.zallevex.brotherprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

/**
 * Implements ViewBinding, so getRoot hands back the layout root. The constructor is private, so
 * the only way to get an instance is through the static inflate and bind methods.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The outermost view of the layout. bind casts the view it receives to ScrollView only after
   * every child lookup has succeeded, so a root of another class fails with a ClassCastException
   * at that point rather than earlier.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field below is filled by bind from the R.id constant with the same name as the
   * field. Each is non-null by construction, since bind throws before calling the constructor if
   * any lookup returns null.
   */
  @NonNull
  public final MaterialButton btnCancelPrint;

  @NonNull
  public final MaterialButton btnChangePrinter;

  @NonNull
  public final MaterialButton btnConnectPrinter;

  @NonNull
  public final MaterialButton btnDpi1200;

  @NonNull
  public final MaterialButton btnDpi600;

  @NonNull
  public final MaterialButton btnManualDuplex;

  @NonNull
  public final MaterialButton btnNextPage;

  @NonNull
  public final MaterialButton btnOpenFullPreview;

  @NonNull
  public final MaterialButton btnPresetBold;

  @NonNull
  public final MaterialButton btnPresetCleanWatermark;

  @NonNull
  public final MaterialButton btnPresetPcMatch;

  @NonNull
  public final MaterialButton btnPresetUltraFine;

  @NonNull
  public final MaterialButton btnPrevPage;

  @NonNull
  public final MaterialButton btnPreviewModeBw;

  @NonNull
  public final MaterialButton btnPreviewModeColor;

  @NonNull
  public final MaterialButton btnPrintNow;

  @NonNull
  public final MaterialButton btnRangeAll;

  @NonNull
  public final MaterialButton btnRangeCurrent;

  @NonNull
  public final MaterialButton btnRangeCustom;

  @NonNull
  public final MaterialButton btnRangeEven;

  @NonNull
  public final MaterialButton btnRangeOdd;

  @NonNull
  public final MaterialButton btnRemotePrintCenter;

  @NonNull
  public final MaterialButton btnRemoteTutorial;

  @NonNull
  public final MaterialButton btnScanPrinters;

  @NonNull
  public final MaterialButton btnSelectDoc;

  @NonNull
  public final MaterialButton btnSelectImage;

  @NonNull
  public final MaterialButton btnToggleAdvanced;

  @NonNull
  public final MaterialButton btnTopProBadge;

  @NonNull
  public final MaterialButton btnUnlockProBottom;

  /**
   * The only CheckBox in the binding. Its declared type must match the class the layout uses for
   * this ID, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final CheckBox cbReverseEvenPages;

  /**
   * Both EditText fields are found by ID like the rest. The binding holds only the view, and any
   * text they contain is read by the code that uses this binding.
   */
  @NonNull
  public final EditText etCustomPageRange;

  @NonNull
  public final EditText etPrinterIp;

  /**
   * Four LinearLayout containers are kept as fields, so callers can reach them directly as well as
   * the views nested inside them.
   */
  @NonNull
  public final LinearLayout layoutAdvancedTuning;

  @NonNull
  public final LinearLayout layoutPrinterConnected;

  @NonNull
  public final LinearLayout layoutPrinterEdit;

  @NonNull
  public final LinearLayout mainContentContainer;

  /**
   * Declared as the app's own ZoomablePreviewView class, not a framework view. The layout must use
   * that class for this ID, or the generic lookup in bind fails on assignment.
   */
  @NonNull
  public final ZoomablePreviewView previewThumbnailView;

  /**
   * A ProgressBar and a SeekBar follow. The binding sets no range or progress on either, so both
   * start with whatever the layout XML gives them.
   */
  @NonNull
  public final ProgressBar progressBarPrint;

  @NonNull
  public final SeekBar seekBarThreshold;

  /**
   * Four SwitchMaterial fields. Their checked state comes from the layout and is not changed
   * anywhere in this class.
   */
  @NonNull
  public final SwitchMaterial switchDemoMode;

  @NonNull
  public final SwitchMaterial switchHalftone;

  @NonNull
  public final SwitchMaterial switchPreserveMicroGaps;

  @NonNull
  public final SwitchMaterial switchRemoveShadow;

  /**
   * The TextView fields close the list. As with every field, the name only mirrors the layout ID,
   * and the content is set by whoever uses the binding.
   */
  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvConnectedPrinterName;

  @NonNull
  public final TextView tvEmptyPreviewHint;

  @NonNull
  public final TextView tvFormatBadge;

  @NonNull
  public final TextView tvPageIndicator;

  @NonNull
  public final TextView tvPageRangeSummary;

  @NonNull
  public final TextView tvPdfInfo;

  @NonNull
  public final TextView tvPrintStatus;

  @NonNull
  public final TextView tvQuotaBanner;

  @NonNull
  public final TextView tvThresholdValue;

  /**
   * Takes the root plus one argument per field, in field declaration order. Many arguments share a
   * type, so swapping two MaterialButton or TextView arguments here or in the call at the end of
   * bind would still compile but would silently attach the wrong view to a field.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCancelPrint,
      @NonNull MaterialButton btnChangePrinter, @NonNull MaterialButton btnConnectPrinter,
      @NonNull MaterialButton btnDpi1200, @NonNull MaterialButton btnDpi600,
      @NonNull MaterialButton btnManualDuplex, @NonNull MaterialButton btnNextPage,
      @NonNull MaterialButton btnOpenFullPreview, @NonNull MaterialButton btnPresetBold,
      @NonNull MaterialButton btnPresetCleanWatermark, @NonNull MaterialButton btnPresetPcMatch,
      @NonNull MaterialButton btnPresetUltraFine, @NonNull MaterialButton btnPrevPage,
      @NonNull MaterialButton btnPreviewModeBw, @NonNull MaterialButton btnPreviewModeColor,
      @NonNull MaterialButton btnPrintNow, @NonNull MaterialButton btnRangeAll,
      @NonNull MaterialButton btnRangeCurrent, @NonNull MaterialButton btnRangeCustom,
      @NonNull MaterialButton btnRangeEven, @NonNull MaterialButton btnRangeOdd,
      @NonNull MaterialButton btnRemotePrintCenter, @NonNull MaterialButton btnRemoteTutorial,
      @NonNull MaterialButton btnScanPrinters, @NonNull MaterialButton btnSelectDoc,
      @NonNull MaterialButton btnSelectImage, @NonNull MaterialButton btnToggleAdvanced,
      @NonNull MaterialButton btnTopProBadge, @NonNull MaterialButton btnUnlockProBottom,
      @NonNull CheckBox cbReverseEvenPages, @NonNull EditText etCustomPageRange,
      @NonNull EditText etPrinterIp, @NonNull LinearLayout layoutAdvancedTuning,
      @NonNull LinearLayout layoutPrinterConnected, @NonNull LinearLayout layoutPrinterEdit,
      @NonNull LinearLayout mainContentContainer, @NonNull ZoomablePreviewView previewThumbnailView,
      @NonNull ProgressBar progressBarPrint, @NonNull SeekBar seekBarThreshold,
      @NonNull SwitchMaterial switchDemoMode, @NonNull SwitchMaterial switchHalftone,
      @NonNull SwitchMaterial switchPreserveMicroGaps, @NonNull SwitchMaterial switchRemoveShadow,
      @NonNull TextView tvAppTitle, @NonNull TextView tvConnectedPrinterName,
      @NonNull TextView tvEmptyPreviewHint, @NonNull TextView tvFormatBadge,
      @NonNull TextView tvPageIndicator, @NonNull TextView tvPageRangeSummary,
      @NonNull TextView tvPdfInfo, @NonNull TextView tvPrintStatus, @NonNull TextView tvQuotaBanner,
      @NonNull TextView tvThresholdValue) {
    // Plain assignments with no null checks. The @NonNull annotations only guide tools, so the
    // non-null guarantee rests entirely on bind having checked each value first.
    this.rootView = rootView;
    this.btnCancelPrint = btnCancelPrint;
    this.btnChangePrinter = btnChangePrinter;
    this.btnConnectPrinter = btnConnectPrinter;
    this.btnDpi1200 = btnDpi1200;
    this.btnDpi600 = btnDpi600;
    this.btnManualDuplex = btnManualDuplex;
    this.btnNextPage = btnNextPage;
    this.btnOpenFullPreview = btnOpenFullPreview;
    this.btnPresetBold = btnPresetBold;
    this.btnPresetCleanWatermark = btnPresetCleanWatermark;
    this.btnPresetPcMatch = btnPresetPcMatch;
    this.btnPresetUltraFine = btnPresetUltraFine;
    this.btnPrevPage = btnPrevPage;
    this.btnPreviewModeBw = btnPreviewModeBw;
    this.btnPreviewModeColor = btnPreviewModeColor;
    this.btnPrintNow = btnPrintNow;
    this.btnRangeAll = btnRangeAll;
    this.btnRangeCurrent = btnRangeCurrent;
    this.btnRangeCustom = btnRangeCustom;
    this.btnRangeEven = btnRangeEven;
    this.btnRangeOdd = btnRangeOdd;
    this.btnRemotePrintCenter = btnRemotePrintCenter;
    this.btnRemoteTutorial = btnRemoteTutorial;
    this.btnScanPrinters = btnScanPrinters;
    this.btnSelectDoc = btnSelectDoc;
    this.btnSelectImage = btnSelectImage;
    this.btnToggleAdvanced = btnToggleAdvanced;
    this.btnTopProBadge = btnTopProBadge;
    this.btnUnlockProBottom = btnUnlockProBottom;
    this.cbReverseEvenPages = cbReverseEvenPages;
    this.etCustomPageRange = etCustomPageRange;
    this.etPrinterIp = etPrinterIp;
    this.layoutAdvancedTuning = layoutAdvancedTuning;
    this.layoutPrinterConnected = layoutPrinterConnected;
    this.layoutPrinterEdit = layoutPrinterEdit;
    this.mainContentContainer = mainContentContainer;
    this.previewThumbnailView = previewThumbnailView;
    this.progressBarPrint = progressBarPrint;
    this.seekBarThreshold = seekBarThreshold;
    this.switchDemoMode = switchDemoMode;
    this.switchHalftone = switchHalftone;
    this.switchPreserveMicroGaps = switchPreserveMicroGaps;
    this.switchRemoveShadow = switchRemoveShadow;
    this.tvAppTitle = tvAppTitle;
    this.tvConnectedPrinterName = tvConnectedPrinterName;
    this.tvEmptyPreviewHint = tvEmptyPreviewHint;
    this.tvFormatBadge = tvFormatBadge;
    this.tvPageIndicator = tvPageIndicator;
    this.tvPageRangeSummary = tvPageRangeSummary;
    this.tvPdfInfo = tvPdfInfo;
    this.tvPrintStatus = tvPrintStatus;
    this.tvQuotaBanner = tvQuotaBanner;
    this.tvThresholdValue = tvThresholdValue;
  }

  /**
   * Narrows the View return type of the ViewBinding interface to ScrollView, so callers can use
   * scroll-specific methods on the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching. Without a parent ViewGroup, the inflater cannot
   * build layout params for the root, so the root's layout_ attributes in the XML have no effect
   * until the view is added to a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false and, if asked, adds the root to the parent itself. A
   * parent can be supplied without attaching, just to shape the root's layout params. When
   * attachToParent is true, parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attach false makes the inflater build layout params of the
    // parent's type for the root, without adding it. It also makes inflate return the layout root
    // itself rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // addView uses the layout params produced by the inflate call. Attaching before bind does
      // not change the lookups, because bind only searches beneath the root it receives.
      parent.addView(root);
    }
    // Shares the lookup and validation logic with callers who inflated the view some other way. A
    // missing view therefore surfaces here as the same NullPointerException.
    return bind(root);
  }

  /**
   * Accepts any view already inflated from this layout and finds each required view beneath it,
   * one at a time and in field order. For example, if the layout lacked only btnDpi600, the five
   * lookups before it would succeed, id would hold R.id.btnDpi600, and the message would end with
   * the resource name of that ID, in the package:type/entry form returned by getResourceName.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // with its ID kept in `id` for the error message.
    int id;
    // A labeled block instead of a loop or per-view exceptions. Any break skips the return at the
    // end of the block and falls through to the single throw after it.
    missingId: {
      // id is reassigned before every lookup, so after a break it holds exactly the ID that
      // failed. Dropping one of these assignments would make the error name the previous view
      // instead.
      id = R.id.btnCancelPrint;
      // findChildViewById is generic, so the result is cast to the declared local type where it is
      // assigned. Both a missing view and a view of the wrong class stop binding here.
      MaterialButton btnCancelPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelPrint == null) {
        break missingId;
      }

      id = R.id.btnChangePrinter;
      MaterialButton btnChangePrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePrinter == null) {
        break missingId;
      }

      id = R.id.btnConnectPrinter;
      MaterialButton btnConnectPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectPrinter == null) {
        break missingId;
      }

      id = R.id.btnDpi1200;
      MaterialButton btnDpi1200 = ViewBindings.findChildViewById(rootView, id);
      if (btnDpi1200 == null) {
        break missingId;
      }

      id = R.id.btnDpi600;
      MaterialButton btnDpi600 = ViewBindings.findChildViewById(rootView, id);
      if (btnDpi600 == null) {
        break missingId;
      }

      id = R.id.btnManualDuplex;
      MaterialButton btnManualDuplex = ViewBindings.findChildViewById(rootView, id);
      if (btnManualDuplex == null) {
        break missingId;
      }

      id = R.id.btnNextPage;
      MaterialButton btnNextPage = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPage == null) {
        break missingId;
      }

      id = R.id.btnOpenFullPreview;
      MaterialButton btnOpenFullPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenFullPreview == null) {
        break missingId;
      }

      id = R.id.btnPresetBold;
      MaterialButton btnPresetBold = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetBold == null) {
        break missingId;
      }

      id = R.id.btnPresetCleanWatermark;
      MaterialButton btnPresetCleanWatermark = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetCleanWatermark == null) {
        break missingId;
      }

      id = R.id.btnPresetPcMatch;
      MaterialButton btnPresetPcMatch = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetPcMatch == null) {
        break missingId;
      }

      id = R.id.btnPresetUltraFine;
      MaterialButton btnPresetUltraFine = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetUltraFine == null) {
        break missingId;
      }

      id = R.id.btnPrevPage;
      MaterialButton btnPrevPage = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevPage == null) {
        break missingId;
      }

      id = R.id.btnPreviewModeBw;
      MaterialButton btnPreviewModeBw = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewModeBw == null) {
        break missingId;
      }

      id = R.id.btnPreviewModeColor;
      MaterialButton btnPreviewModeColor = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewModeColor == null) {
        break missingId;
      }

      id = R.id.btnPrintNow;
      MaterialButton btnPrintNow = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintNow == null) {
        break missingId;
      }

      id = R.id.btnRangeAll;
      MaterialButton btnRangeAll = ViewBindings.findChildViewById(rootView, id);
      if (btnRangeAll == null) {
        break missingId;
      }

      id = R.id.btnRangeCurrent;
      MaterialButton btnRangeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnRangeCurrent == null) {
        break missingId;
      }

      id = R.id.btnRangeCustom;
      MaterialButton btnRangeCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnRangeCustom == null) {
        break missingId;
      }

      id = R.id.btnRangeEven;
      MaterialButton btnRangeEven = ViewBindings.findChildViewById(rootView, id);
      if (btnRangeEven == null) {
        break missingId;
      }

      id = R.id.btnRangeOdd;
      MaterialButton btnRangeOdd = ViewBindings.findChildViewById(rootView, id);
      if (btnRangeOdd == null) {
        break missingId;
      }

      id = R.id.btnRemotePrintCenter;
      MaterialButton btnRemotePrintCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnRemotePrintCenter == null) {
        break missingId;
      }

      id = R.id.btnRemoteTutorial;
      MaterialButton btnRemoteTutorial = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoteTutorial == null) {
        break missingId;
      }

      id = R.id.btnScanPrinters;
      MaterialButton btnScanPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPrinters == null) {
        break missingId;
      }

      id = R.id.btnSelectDoc;
      MaterialButton btnSelectDoc = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectDoc == null) {
        break missingId;
      }

      id = R.id.btnSelectImage;
      MaterialButton btnSelectImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectImage == null) {
        break missingId;
      }

      id = R.id.btnToggleAdvanced;
      MaterialButton btnToggleAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAdvanced == null) {
        break missingId;
      }

      id = R.id.btnTopProBadge;
      MaterialButton btnTopProBadge = ViewBindings.findChildViewById(rootView, id);
      if (btnTopProBadge == null) {
        break missingId;
      }

      id = R.id.btnUnlockProBottom;
      MaterialButton btnUnlockProBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlockProBottom == null) {
        break missingId;
      }

      // The lookups now move past the MaterialButton fields to other view types. The null check
      // and break pattern stays the same, but each local's type must match the layout's class for
      // that ID.
      id = R.id.cbReverseEvenPages;
      CheckBox cbReverseEvenPages = ViewBindings.findChildViewById(rootView, id);
      if (cbReverseEvenPages == null) {
        break missingId;
      }

      id = R.id.etCustomPageRange;
      EditText etCustomPageRange = ViewBindings.findChildViewById(rootView, id);
      if (etCustomPageRange == null) {
        break missingId;
      }

      id = R.id.etPrinterIp;
      EditText etPrinterIp = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterIp == null) {
        break missingId;
      }

      id = R.id.layoutAdvancedTuning;
      LinearLayout layoutAdvancedTuning = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvancedTuning == null) {
        break missingId;
      }

      id = R.id.layoutPrinterConnected;
      LinearLayout layoutPrinterConnected = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterConnected == null) {
        break missingId;
      }

      id = R.id.layoutPrinterEdit;
      LinearLayout layoutPrinterEdit = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterEdit == null) {
        break missingId;
      }

      id = R.id.mainContentContainer;
      LinearLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      // The only lookup of the custom ZoomablePreviewView. If the layout declares a different
      // class under this ID, the failure is a ClassCastException, not the missing-view message.
      id = R.id.previewThumbnailView;
      ZoomablePreviewView previewThumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (previewThumbnailView == null) {
        break missingId;
      }

      id = R.id.progressBarPrint;
      ProgressBar progressBarPrint = ViewBindings.findChildViewById(rootView, id);
      if (progressBarPrint == null) {
        break missingId;
      }

      id = R.id.seekBarThreshold;
      SeekBar seekBarThreshold = ViewBindings.findChildViewById(rootView, id);
      if (seekBarThreshold == null) {
        break missingId;
      }

      // The SwitchMaterial lookups follow the same pattern. A switch missing from the layout stops
      // binding here before any TextView is looked up.
      id = R.id.switchDemoMode;
      SwitchMaterial switchDemoMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDemoMode == null) {
        break missingId;
      }

      id = R.id.switchHalftone;
      SwitchMaterial switchHalftone = ViewBindings.findChildViewById(rootView, id);
      if (switchHalftone == null) {
        break missingId;
      }

      id = R.id.switchPreserveMicroGaps;
      SwitchMaterial switchPreserveMicroGaps = ViewBindings.findChildViewById(rootView, id);
      if (switchPreserveMicroGaps == null) {
        break missingId;
      }

      id = R.id.switchRemoveShadow;
      SwitchMaterial switchRemoveShadow = ViewBindings.findChildViewById(rootView, id);
      if (switchRemoveShadow == null) {
        break missingId;
      }

      // The TextView lookups run last, so a missing TextView is reported only when every earlier
      // view was found.
      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvConnectedPrinterName;
      TextView tvConnectedPrinterName = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedPrinterName == null) {
        break missingId;
      }

      id = R.id.tvEmptyPreviewHint;
      TextView tvEmptyPreviewHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyPreviewHint == null) {
        break missingId;
      }

      id = R.id.tvFormatBadge;
      TextView tvFormatBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvFormatBadge == null) {
        break missingId;
      }

      id = R.id.tvPageIndicator;
      TextView tvPageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvPageIndicator == null) {
        break missingId;
      }

      id = R.id.tvPageRangeSummary;
      TextView tvPageRangeSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvPageRangeSummary == null) {
        break missingId;
      }

      id = R.id.tvPdfInfo;
      TextView tvPdfInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPdfInfo == null) {
        break missingId;
      }

      id = R.id.tvPrintStatus;
      TextView tvPrintStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrintStatus == null) {
        break missingId;
      }

      id = R.id.tvQuotaBanner;
      TextView tvQuotaBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotaBanner == null) {
        break missingId;
      }

      // The final lookup. Passing its check means all views were found and control reaches the
      // constructor call below.
      id = R.id.tvThresholdValue;
      TextView tvThresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (tvThresholdValue == null) {
        break missingId;
      }

      // Reached only when no lookup broke out of the block. The root is cast to ScrollView here,
      // and the arguments must stay in the constructor's parameter order.
      return new ActivityMainBinding((ScrollView) rootView, btnCancelPrint, btnChangePrinter,
          btnConnectPrinter, btnDpi1200, btnDpi600, btnManualDuplex, btnNextPage,
          btnOpenFullPreview, btnPresetBold, btnPresetCleanWatermark, btnPresetPcMatch,
          btnPresetUltraFine, btnPrevPage, btnPreviewModeBw, btnPreviewModeColor, btnPrintNow,
          btnRangeAll, btnRangeCurrent, btnRangeCustom, btnRangeEven, btnRangeOdd,
          btnRemotePrintCenter, btnRemoteTutorial, btnScanPrinters, btnSelectDoc, btnSelectImage,
          btnToggleAdvanced, btnTopProBadge, btnUnlockProBottom, cbReverseEvenPages,
          etCustomPageRange, etPrinterIp, layoutAdvancedTuning, layoutPrinterConnected,
          layoutPrinterEdit, mainContentContainer, previewThumbnailView, progressBarPrint,
          seekBarThreshold, switchDemoMode, switchHalftone, switchPreserveMicroGaps,
          switchRemoveShadow, tvAppTitle, tvConnectedPrinterName, tvEmptyPreviewHint,
          tvFormatBadge, tvPageIndicator, tvPageRangeSummary, tvPdfInfo, tvPrintStatus,
          tvQuotaBanner, tvThresholdValue);
    }
    // Reached only through a break. It turns the numeric ID into its resource name, so the message
    // reads as the layout ID rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing fast means callers never get a binding with a null field. The message is the fixed
    // prefix joined by concat with the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
