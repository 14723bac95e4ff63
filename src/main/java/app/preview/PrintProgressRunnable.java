package app.preview;

import android.app.Activity;

import app.printer.PrintProgress;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.ui.MainActivity;

/**
 * Shows one print progress report on the main screen, on the UI thread: the progress bar takes
 * the overall percent and the status label the stage message. Kind 1 is the only kind the screen
 * posts.
 */
public final class PrintProgressRunnable implements Runnable {
    public final Activity activity;
    public final int kind;
    public final PrintProgress progress;

    public PrintProgressRunnable(Activity activity, int kind, PrintProgress progress) {
        this.activity = activity;
        this.kind = kind;
        this.progress = progress;
    }

    @Override
    public void run() {
        MainActivity mainActivity = (MainActivity) activity;
        // A report that arrives after the screen has gone changes nothing.
        if (!mainActivity.isActivityAlive()) {
            return;
        }
        ScreenViews binding = mainActivity.binding;
        binding.progressBar.setVisibility(0);
        binding.progressBar.setProgress(progress.overallPercent);
        binding.label9.setText(progress.stageMessage);
    }
}
