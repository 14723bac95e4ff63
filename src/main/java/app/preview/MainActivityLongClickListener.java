/*
 * Long-press handler for several main-screen controls, with the action chosen by the mode fixed at
 * construction. Mode 0 runs an activity action through runGuarded. Modes 1, 2 and 3 call
 * rotatePages with 270, 90 and 180, and any other mode calls it with null. Every rotation branch
 * needs a loaded document and passes true as its second argument only when the document has more
 * than one page.
 */
package app.preview;

import android.view.View;

import app.convert.PdfMeta;

import com.zallevex.brotherprint.ui.MainActivity;

public final class MainActivityLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainActivityLongClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        boolean z = true;
        switch (this.mode) {
            case 0:
                this.activity.runGuarded(new ActivityAction(this.activity, 3));
                return true;
            case 1:
                PdfMeta pdfMeta = this.activity.document;
                // Without a document, false is returned and the long press is left unconsumed.
                if (pdfMeta != null) {
                    MainActivity mainActivity = this.activity;
                    // z starts true and is cleared only here: pageCount 1 passes false, while
                    // pageCount 4 passes true.
                    if (pdfMeta.pageCount <= 1) {
                        z = false;
                    }
                    boolean z2 = z;
                    mainActivity.rotatePages(270, z2, true, null, true);
                    return true;
                }
                return false;
            case 2:
                PdfMeta pdfMeta2 = this.activity.document;
                if (pdfMeta2 != null) {
                    MainActivity mainActivity2 = this.activity;
                    if (pdfMeta2.pageCount <= 1) {
                        z = false;
                    }
                    boolean z3 = z;
                    mainActivity2.rotatePages(90, z3, true, null, true);
                    return true;
                }
                return false;
            case 3:
                PdfMeta pdfMeta3 = this.activity.document;
                if (pdfMeta3 != null) {
                    MainActivity mainActivity3 = this.activity;
                    if (pdfMeta3.pageCount <= 1) {
                        z = false;
                    }
                    boolean z4 = z;
                    mainActivity3.rotatePages(180, z4, true, null, true);
                    return true;
                }
                return false;
            default:
                PdfMeta pdfMeta4 = this.activity.document;
                if (pdfMeta4 != null) {
                    MainActivity mainActivity4 = this.activity;
                    if (pdfMeta4.pageCount <= 1) {
                        z = false;
                    }
                    boolean z5 = z;
                    mainActivity4.rotatePages(null, z5, true, null, true);
                    return true;
                }
                return false;
        }
    }
}
