package com.zallevex.brotherprint.app.activation;

import android.content.DialogInterface;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

/**
 * "Print all" of the dialog that confirms a print of more than ten sheets (kind 2): the selection
 * goes to the quota-checked print as the print button would have sent it.
 */
public final class BatchPrintClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List pages;
    public final String summary;
    public final int kind;

    public BatchPrintClickListener(MainActivity activity, List pages, String summary, int kind) {
        this.activity = activity;
        this.pages = pages;
        this.summary = summary;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.printWithQuota(summary, pages);
    }
}
