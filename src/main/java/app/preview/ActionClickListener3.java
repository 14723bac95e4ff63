/*
 * Routes a click on one of two MainActivity controls: mode 0 runs an ActivityAction with code 4
 * through the activity's runGuarded, and any other mode opens the user fonts dialog.
 */
package app.preview;

import android.view.View;

import com.zallevex.brotherprint.ui.MainActivity;

public final class ActionClickListener3 implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ActionClickListener3(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any mode other than 0 falls to the fonts dialog, so a listener built with an unexpected
        // mode still opens it rather than doing nothing.
        switch (this.mode) {
            case 0: {
                boolean started = MainActivity.crashReportingStarted;
                MainActivity mainActivity = this.activity;
                mainActivity.runGuarded(new ActivityAction(mainActivity, 4));
                return;
            }
            default: {
                boolean started = MainActivity.crashReportingStarted;
                this.activity.showUserFontsDialog();
                return;
            }
        }
    }
}
