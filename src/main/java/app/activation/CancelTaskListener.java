package app.activation;

import android.content.DialogInterface;

import w1.i0_2;

/**
 * Every mode passes the task to w1.y_2.f on cancel; the mode value does not change the behaviour.
 */
public final class CancelTaskListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final i0_2 task;

    public CancelTaskListener(i0_2 job, int mode) {
        this.mode = mode;
        this.task = job;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                w1.y_2.f(this.task);
                return;
            case 1:
                w1.y_2.f(this.task);
                return;
            default:
                w1.y_2.f(this.task);
                return;
        }
    }
}
