/*
 * A dialog button listener that stores a boolean in a SettingsSink. The mode fixed at construction
 * chooses the value: 0 stores TRUE and any other mode stores FALSE. The index of the clicked
 * button is ignored.
 */
package app.preview;

import android.content.DialogInterface;

import callbacks.SettingsSink;

public final class BooleanChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SettingsSink settings;

    public BooleanChoiceListener(SettingsSink settingsSink, int i) {
        this.mode = i;
        this.settings = settingsSink;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.settings.set(Boolean.TRUE);
                return;
            default:
                this.settings.set(Boolean.FALSE);
                return;
        }
    }
}
