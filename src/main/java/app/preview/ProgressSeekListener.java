package app.preview;

import android.widget.SeekBar;

import com.zallevex.brotherprint.ui.MainActivity;

/**
 * The threshold slider of the advanced panel. Its label shows the threshold (slider position plus
 * 75). A move by the user switches the cleanup preset to CUSTOM; the page is rendered again when
 * the finger lifts. While the screen sets the controls itself or the print
 * dialog shows, only the label follows.
 */
public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public ProgressSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    private boolean ignored() {
        return activity.isPrintDialogShown;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.binding.label11.setText(String.valueOf(progress + 75));
        if (!fromUser || ignored()) {
            return;
        }
        activity.colorMode = CleanupMode.CUSTOM;
        activity.updateEnhanceButtons();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (ignored()) {
            return;
        }
        activity.showPage(0);
    }
}
