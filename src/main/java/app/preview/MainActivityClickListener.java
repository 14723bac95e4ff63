/*
 * One click listener class serves many main-screen buttons. The integer mode fixed at construction
 * selects the action a click runs, and every action reads or changes state on the given
 * MainActivity. Actions include starting a purchase, opening the image picker, toggling auto-fit,
 * stepping pages, choosing page selection, changing the copy count or opening a copies dialog,
 * activating a code, and switching the resolution to 600 DPI. Modes 0 to 28 have their own
 * branches; any other value falls to the 600 DPI branch.
 */
package app.preview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.activation.LicenseManager;
import app.activation.ProductType;
import app.convert.PageSelection;
import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import app.printer.Transport;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;
import app.common.Preconditions;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Chooses the branch taken in onClick. The value never changes, so a given listener always
     * runs the same action.
     */
    public final int mode;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Only the default branch uses this flag, to record whether the resolution actually
        // changed.
        boolean z = false;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                LicenseManager licenseManager = mainActivity.billingManager;
                if (licenseManager != null) {
                    licenseManager.purchase(mainActivity, ProductType.ALL_LIFETIME);
                    return;
                } else {
                    // Reached only if billingManager is read before it has been set. The helper
                    // throws, so the following throw null is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
            case 1:
                // Counts quick successive taps. A tap more than 1800 ms after the previous one
                // restarts the count at 1; a closer tap adds 1. On the fifth quick tap the count
                // resets to 0 and the preview reloads. For example, taps at 0, 500, 1000, 1500 and
                // 2000 ms reach 5, while a 2 s pause starts over.
                long currentTimeMillis = System.currentTimeMillis();
                MainActivity mainActivity2 = this.activity;
                if (currentTimeMillis - mainActivity2.bannerTimestamp > 1800) {
                    mainActivity2.sessionId = 1;
                } else {
                    mainActivity2.sessionId++;
                }
                // The timestamp moves forward on every tap, so the 1800 ms window is measured
                // between consecutive taps, not from the first one.
                mainActivity2.bannerTimestamp = currentTimeMillis;
                if (mainActivity2.sessionId >= 5) {
                    mainActivity2.sessionId = 0;
                    mainActivity2.reloadPreview(false);
                    return;
                }
                return;
            case 2:
                this.activity.showUserFontsDialog();
                return;
            case 3:
                MainActivity mainActivity3 = this.activity;
                try {
                    // Opens the system media picker limited to images. If launching throws, the
                    // error is swallowed and an activity action runs through runGuarded instead.
                    ActivityResultLauncher printerService = mainActivity3.openDocumentLauncher;
                    ActivityResultContracts.PickVisualMedia.ImageOnly printJobType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                    PickVisualMediaRequest printRequest = new PickVisualMediaRequest.Builder().setMediaType(printJobType).build();
                    printerService.launch(printRequest);
                    return;
                } catch (Throwable unused) {
                    mainActivity3.runGuarded(new ActivityAction(mainActivity3, 2));
                    return;
                }
            case 4:
                this.activity.showPreview();
                return;
            case 5:
                MainActivity mainActivity4 = this.activity;
                // Case 5 turns auto-fit on and case 6 turns it off. Each does nothing if the flag
                // already has the target value, so repeated taps cause no redraw.
                if (mainActivity4.autoFit) {
                    return;
                }
                mainActivity4.autoFit = true;
                mainActivity4.updateFiltersUi();
                mainActivity4.showPage(0);
                return;
            case 6:
                MainActivity mainActivity5 = this.activity;
                if (mainActivity5.autoFit) {
                    mainActivity5.autoFit = false;
                    mainActivity5.updateFiltersUi();
                    mainActivity5.showPage(0);
                    return;
                }
                return;
            case 7:
                MainActivity mainActivity6 = this.activity;
                PdfMeta pdfMeta = mainActivity6.document;
                // With no document loaded, a dialog offers to open a PDF or an image instead of
                // printing. Nothing is shown while the activity is finishing or destroyed.
                if (pdfMeta == null) {
                    if (mainActivity6.isFinishing() || mainActivity6.isDestroyed()) {
                        return;
                    }
                    // Dismisses any dialog already held in progressDialog before storing the new
                    // one, so only one dialog is tracked in that field.
                    AlertDialog progressDialog2 = mainActivity6.progressDialog;
                    if (progressDialog2 != null) {
                        progressDialog2.dismiss();
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity6);
                    String title = mainActivity6.getString(R.string.title_no_document);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(mainActivity6.getString(R.string.msg_no_document));
                    alertDialogBuilder.setPositiveButton(mainActivity6.getString(R.string.action_open_pdf), new DialogActionListener(mainActivity6, 4));
                    alertDialogBuilder.setNegativeButton(mainActivity6.getString(R.string.action_open_image), new DialogActionListener(mainActivity6, 5));
                    alertDialogBuilder.setNeutralButton(mainActivity6.getString(R.string.action_ok), null);
                    (mainActivity6.progressDialog = alertDialogBuilder.create()).show();
                    return;
                }
                // If the analysis result is still missing while the page render job is active,
                // printing does not start yet. A RequestStatusJob built with the current
                // documentVersion is launched instead. Otherwise the print confirmation opens at
                // once with true.
                if (pdfMeta.a3Analysis == null && mainActivity6.pageRenderJob != null && mainActivity6.pageRenderJob.isActive()) {
                    long requestId = mainActivity6.documentVersion;
                    Job coroutineJob = mainActivity6.analysisJob;
                    if (coroutineJob != null) {
                        // Cancels the earlier job first, so at most one analysis job started here
                        // is running at a time.
                        coroutineJob.cancel((CancellationException) null);
                    }
                    mainActivity6.analysisJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity6), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RequestStatusJob(requestId, mainActivity6, null));
                    return;
                }
                mainActivity6.showPrintConfirmation(pdfMeta, true);
                return;
            case 8:
                MainActivity mainActivity7 = this.activity;
                // Page stepping keeps currentPage within 0 to pageCount - 1. Case 8 stops at page
                // 0 and case 9 stops at the last page; neither does anything without a document.
                // With 3 pages, Next is ignored at page 2 and Previous at page 0. The showPage
                // argument is -1 going back and 1 going forward.
                if (mainActivity7.document == null || mainActivity7.currentPage <= 0) {
                    return;
                }
                mainActivity7.currentPage--;
                mainActivity7.showPage(-1);
                return;
            case 9:
                MainActivity mainActivity8 = this.activity;
                PdfMeta pdfMeta2 = mainActivity8.document;
                if (pdfMeta2 == null || mainActivity8.currentPage >= pdfMeta2.pageCount - 1) {
                    return;
                }
                mainActivity8.currentPage++;
                mainActivity8.showPage(1);
                return;
            case 10:
                // Cases 10, 12, 13 and 14 call applyCopyCount with 270, 90, 180 and null
                // respectively, each with false.
                MainActivity.applyCopyCount(this.activity, 270, false);
                return;
            case 11:
                this.activity.reloadPreview(false);
                return;
            case 12:
                MainActivity.applyCopyCount(this.activity, 90, false);
                return;
            case 13:
                MainActivity.applyCopyCount(this.activity, 180, false);
                return;
            case 14:
                MainActivity.applyCopyCount(this.activity, null, false);
                return;
            case 15:
                // Cases 15, 16, 17, 19 and 20 set the page selection to all, current, odd, even or
                // custom; case 18 swaps the layouts instead.
                this.activity.setPageParity(PageSelection.ALL);
                return;
            case 16:
                this.activity.setPageParity(PageSelection.CURRENT);
                return;
            case 17:
                this.activity.setPageParity(PageSelection.ODD);
                return;
            case 18:
                this.activity.swapLayouts();
                return;
            case 19:
                this.activity.setPageParity(PageSelection.EVEN);
                return;
            case 20:
                this.activity.setPageParity(PageSelection.CUSTOM);
                return;
            case 21:
                MainActivity mainActivity9 = this.activity;
                // Cases 21 and 22 move the copy count down or up by one and leave any limit checks
                // to setCopies.
                mainActivity9.setCopies(mainActivity9.copies - 1);
                return;
            case 22:
                MainActivity mainActivity10 = this.activity;
                mainActivity10.setCopies(mainActivity10.copies + 1);
                return;
            case 23:
                MainActivity mainActivity13 = this.activity;
                // Builds the copies dialog in code. Sizes are dp values times density, truncated
                // to int, so at density 2.5 the side padding is 50 px and the top padding 30 px.
                float f = mainActivity13.getResources().getDisplayMetrics().density;
                LinearLayout linearLayout = new LinearLayout(mainActivity13);
                linearLayout.setOrientation(1);
                int i = (int) (20 * f);
                int i2 = (int) (12 * f);
                linearLayout.setPadding(i, i2, i, (int) (4 * f));
                TextView textView = new TextView(mainActivity13);
                textView.setText(mainActivity13.getString(R.string.copies_dialog_message));
                textView.setTextSize(13.0f);
                textView.setTextColor(Color.parseColor("#475569"));
                linearLayout.addView(textView);
                // Two rows of preset counts are offered above a text field that accepts at most
                // two characters.
                int[] iArr = {1, 2, 3, 5};
                int[] iArr2 = {10, 20, 30, 50};
                EditText editText = new EditText(mainActivity13);
                editText.setInputType(2);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                editText.setHint(mainActivity13.getString(R.string.copies_hint));
                editText.setText(String.valueOf(mainActivity13.copies));
                // Puts the cursor after the prefilled current count, so typing continues from the
                // end of the text.
                editText.setSelection(editText.getText().length());
                editText.setGravity(17);
                editText.setTextSize(16.0f);
                editText.setTextColor(Color.parseColor("#0F172A"));
                int i3 = (int) (10 * f);
                editText.setPadding(i2, i3, i2, i3);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor("#F1F5F9"));
                gradientDrawable.setCornerRadius((int) (8 * f));
                gradientDrawable.setStroke((int) (1 * f), Color.parseColor("#93C5FD"));
                editText.setBackground(gradientDrawable);
                // The preset rows receive this holder before the dialog exists. It is filled just
                // after create and before show, so the rows can reach the dialog once it is
                // visible.
                Ref.ObjectRef dialogRef = new Ref.ObjectRef();
                linearLayout.addView(MainActivity.createCopyCountRow(mainActivity13, f, dialogRef, iArr));
                linearLayout.addView(MainActivity.createCopyCountRow(mainActivity13, f, dialogRef, iArr2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.topMargin = i2;
                linearLayout.addView(editText, layoutParams);
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(mainActivity13);
                String string3 = mainActivity13.getString(R.string.copies_dialog_title);
                alertDialogBuilder2.setTitle(string3);
                alertDialogBuilder2.setView(linearLayout);
                // OK hands the typed text to CopiesInputClickListener; Back has no listener and
                // only closes the dialog.
                alertDialogBuilder2.setPositiveButton(mainActivity13.getString(R.string.action_ok), new CopiesInputClickListener(editText, mainActivity13));
                alertDialogBuilder2.setNeutralButton(mainActivity13.getString(R.string.action_back), null);
                Dialog dialog = alertDialogBuilder2.create();
                dialogRef.element = dialog;
                dialog.show();
                return;
            case 24:
                // Cases 24 to 27 set fixed copy counts of 1, 2, 3 and 5.
                this.activity.setCopies(1);
                return;
            case 25:
                this.activity.setCopies(2);
                return;
            case 26:
                this.activity.setCopies(3);
                return;
            case 27:
                this.activity.setCopies(5);
                return;
            case 28:
                MainActivity mainActivity11 = this.activity;
                ScreenViews screenViews = mainActivity11.binding;
                if (screenViews == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Reads the code field and trims surrounding whitespace, treating missing text as
                // empty. An empty entry only shows a toast.
                Editable text = screenViews.secondInputField.getText();
                String raw;
                String trim;
                if (text != null && (raw = text.toString()) != null) {
                    trim = StringsKt.trim(raw).toString();
                } else {
                    trim = null;
                }
                if (trim == null) {
                    trim = "";
                }
                if (trim.length() == 0) {
                    Toast.makeText(mainActivity11, mainActivity11.getString(R.string.msg_enter_product_or_license), 0).show();
                    return;
                }
                if (mainActivity11.billingManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
                List serverUrls = LicenseManager.serverUrls;
                // Normalizes the entry, then routes it. Input that neither matches keyPattern nor
                // starts with HE1- in any letter case goes to a background LicenseActivationJob.
                // All other input goes to redeemInput.
                String normalized = Preconditions.normalizeCode(trim);
                Regex regex = LicenseManager.keyPattern;
                String obj = StringsKt.trim(normalized).toString();
                if (!regex.matches(obj)) {
                    Locale locale = Locale.US;
                    String upperCase = normalized.toUpperCase(locale);
                    if (!StringsKt.startsWith(upperCase, "HE1-", false)) {
                        ScreenViews screenViews2 = mainActivity11.binding;
                        if (screenViews2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // Disables and relabels the button while activation runs, so it cannot be
                        // tapped again meanwhile. The job receives the trimmed raw text, not the
                        // normalized form.
                        screenViews2.button4.setEnabled(false);
                        ScreenViews screenViews3 = mainActivity11.binding;
                        if (screenViews3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        String activatingText = mainActivity11.getString(R.string.msg_activating);
                        screenViews3.button4.setText(activatingText);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity11), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LicenseActivationJob(mainActivity11, trim, null));
                        return;
                    }
                }
                LicenseManager licenseManager2 = mainActivity11.billingManager;
                if (licenseManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                    throw null;
                }
                // When redeemInput returns true, switch1 is checked and a demo printer is selected
                // with demo transport and empty lists. The preview reloads only if no document URI
                // is set yet.
                if (licenseManager2.redeemInput(mainActivity11, trim, new ActivityAction(mainActivity11, 5))) {
                    ScreenViews screenViews4 = mainActivity11.binding;
                    if (screenViews4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    screenViews4.switch1.setChecked(true);
                    Transport transport = Transport.DEMO;
                    List list = CollectionsKt.emptyList();
                    mainActivity11.setPrinter("192.168.1.999", "Virtual 600DPI Laser Printer (Demo)", transport, null, true, list, list);
                    if (mainActivity11.documentUri == null) {
                        mainActivity11.reloadPreview(true);
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity12 = this.activity;
                // Default branch: selects 600 DPI, refreshes the resolution buttons and shows the
                // changed message. The page is redrawn only if the value actually changed and
                // either auto-fit is off or the BW_CLEAN_BG filter is active. A click while
                // already at 600 DPI only updates the label.
                PrintDpi printDpi = mainActivity12.resolution;
                PrintDpi printDpi2 = PrintDpi.DPI_600;
                if (printDpi != printDpi2) {
                    z = true;
                }
                mainActivity12.resolution = printDpi2;
                mainActivity12.updateResolutionButtons();
                ScreenViews screenViews5 = mainActivity12.binding;
                if (screenViews5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String string4 = mainActivity12.getString(R.string.msg_resolution_changed);
                screenViews5.label9.setText(string4);
                if (z && (!mainActivity12.autoFit || mainActivity12.filterMode == ScanFilterMode.BW_CLEAN_BG)) {
                    mainActivity12.showPage(0);
                    return;
                }
                return;
        }
    }
}
