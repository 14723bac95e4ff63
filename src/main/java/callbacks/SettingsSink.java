package callbacks;

import app.activation.DialogTask;
import app.preview.DuplexPlan;

import com.zallevex.brotherprint.ui.MainActivity;

/**
 * The answer to "turn the paper over" after the first side of a manual duplex print (kind 2): true
 * prints the second side (the other pages, in the order the turned stack needs), false starts over
 * with the first side, which asks the same question again when it is done.
 */
public final class SettingsSink {
    public final DuplexPlan plan;
    public final int kind;
    public final MainActivity activity;

    public SettingsSink(DuplexPlan plan, int kind, MainActivity activity) {
        this.plan = plan;
        this.kind = kind;
        this.activity = activity;
    }

    public void set(Boolean printSecondSide) {
        MainActivity activity = this.activity;
        boolean optionChecked = activity.binding.switch4.isChecked();
        if (printSecondSide) {
            MainActivity.startOneSidedPrint(activity, plan.evenPageIndicesReversed, activity.copies, activity.resolution, activity.progressPercent(),
                    optionChecked, false, null);
        } else {
            MainActivity.startOneSidedPrint(activity, plan.oddPageIndices, activity.copies, activity.resolution, activity.progressPercent(),
                    optionChecked, false, new DialogTask(activity, 2, plan));
        }
    }
}
