package listener;

import android.content.DialogInterface;

import app.preview.ActionClickListener2;
import app.printer.PaperSourceItem;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.Comparator;

/**
 * Kind 11: the "print again" button of the print result dialog prints the same selection again, as
 * the print button does. Kind 13: the order of the paper sources a printer offers, by the order of
 * ScaleMode (auto first, then the trays as the enum lists them).
 */
public final class ActivityClickListener implements DialogInterface.OnClickListener, Comparator<Object> {
    public final MainActivity activity;
    public final int kind;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public ActivityClickListener(int kind) {
        this(null, kind);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new ActionClickListener2(activity, 23).onClick(null);
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((PaperSourceItem) a).option.ordinal(), ((PaperSourceItem) b).option.ordinal());
    }
}
