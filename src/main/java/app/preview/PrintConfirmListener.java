package app.preview;

import android.content.DialogInterface;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

/**
 * "Print the free pages" of the quota dialogs (kind 0 the remote quota, kind 1 the LAN quota):
 * prints the pages and copies that fit the free allowance, as a free print.
 */
public final class PrintConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List pages;
    public final int copies;
    public final int kind;

    public PrintConfirmListener(MainActivity activity, List pages, int copies, int kind) {
        this.activity = activity;
        this.pages = pages;
        this.copies = copies;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        MainActivity.startOneSidedPrint(activity, pages, copies, activity.resolution, activity.progressPercent(),
                activity.binding.switch4.isChecked(), true, null);
    }
}
