/*
 * Turns checked-state changes of switches and chips into MainActivity updates, choosing one
 * behaviour per listener from the mode given at construction. Modes 0 to 4 treat the target as the
 * MainActivity and refresh indicators or labels, switch enhancement settings, or save a
 * preference. Any other mode treats the target as a Chip and hands the event on to that chip's own
 * listener. Modes 1 and 2 change nothing while the print dialog is shown.
 */
package app.preview;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.zallevex.brotherprint.ui.MainActivity;

import app.convert.ScanFilterMode;

import kotlin.jvm.internal.Intrinsics;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so one field can carry either the activity or a Chip; the cast in
     * onCheckedChanged must match the mode, or it throws ClassCastException.
     */
    public final KeyEvent.Callback target;

    public CheckedChangeHandler(KeyEvent.Callback bindingCallback, int mode) {
        this.mode = mode;
        this.target = bindingCallback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0: {
                boolean started = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                ((MainActivity) this.target).updatePageIndicator();
                return;
            }
            case 1: {
                boolean started = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                MainActivity mainActivity = (MainActivity) this.target;
                // Ignored while the print dialog is open; otherwise the colour mode becomes CUSTOM
                // whatever the new checked state is.
                if (!mainActivity.isPrintDialogShown) {
                    mainActivity.colorMode = CleanupMode.CUSTOM;
                    mainActivity.updateEnhanceButtons();
                    mainActivity.showPage(0);
                    return;
                }
                return;
            }
            case 2: {
                boolean started = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                MainActivity mainActivity = (MainActivity) this.target;
                if (!mainActivity.isPrintDialogShown) {
                    mainActivity.colorMode = CleanupMode.CUSTOM;
                    // Checked selects CLEAN_WATERMARK and unchecked goes back to ORIGINAL; the
                    // buttons and page 0 are refreshed only after both fields are set.
                    mainActivity.filterMode = isChecked ? ScanFilterMode.CLEAN_WATERMARK : ScanFilterMode.ORIGINAL;
                    mainActivity.updateEnhanceButtons();
                    mainActivity.showPage(0);
                    return;
                }
                return;
            }
            case 3: {
                boolean started = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                MainActivity mainActivity = (MainActivity) this.target;
                // Mode 0 is MODE_PRIVATE, and apply() writes to disk in the background, so a read
                // made straight after this still sees the new value from memory.
                mainActivity.getSharedPreferences("zallevex_printer_settings", 0).edit().putBoolean("legacy_gdi_compat_mode", isChecked).apply();
                return;
            }
            case 4: {
                boolean started = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                ((MainActivity) this.target).refreshActionLabel();
                return;
            }
            default: {
                // Forwards the change to the listener registered on the chip
                CompoundButton.OnCheckedChangeListener listener = ((Chip) this.target).onCheckedChangeListener;
                // With no listener set on the chip, the change is dropped.
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                    return;
                }
                return;
            }
        }
    }
}
