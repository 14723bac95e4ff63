package app.preview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * A preset button of the custom-pages dialog (all, odd, even, none…): runs its preset on the
 * selected pages, then shows the result in the page checkboxes and clears the typed range. The
 * guard is up meanwhile, so the checkboxes' own listeners don't edit the selection back.
 */
public final class ClearAndResetListener implements View.OnClickListener {
    public final EditText rangeInput;
    public final Function0 preset;
    public final Ref.BooleanRef guard;
    public final ArrayList boxes;
    public final LinkedHashSet selected;

    public ClearAndResetListener(EditText rangeInput, Function0 preset, Ref.BooleanRef guard, ArrayList boxes, LinkedHashSet selected) {
        this.rangeInput = rangeInput;
        this.preset = preset;
        this.guard = guard;
        this.boxes = boxes;
        this.selected = selected;
    }

    @Override
    public void onClick(View view) {
        guard.element = true;
        try {
            preset.invoke();
            for (int page = 0; page < boxes.size(); page++) {
                ((CheckBox) boxes.get(page)).setChecked(selected.contains(page));
            }
            rangeInput.setText("");
        } finally {
            guard.element = false;
        }
    }
}
