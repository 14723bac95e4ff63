/*
 * PrintDocumentAdapter that hands an already prepared PDF file to the Android print framework.
 * onLayout checks that the file exists and is non-empty, then reports one document with at least
 * one page. onWrite launches a PdfWriteContinuation in the shared scope and keeps its Job in
 * holder, so a later write, a cancel signal or onFinish can stop it. onFinish cancels that job and
 * the whole scope, then runs completion through the shared once-guard. Every user-facing message
 * is chosen by the chinese flag.
 */
package app.printer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import kotlin.ResultKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import java.util.concurrent.CancellationException;

public final class PdfPrintAdapter extends PrintDocumentAdapter {

    public final File file;

    public final boolean chinese;

    public final String jobName;

    public final int pageCount;

    /**
     * Shared slot holding the Job of the most recent write; each onWrite replaces it.
     */
    public final Ref.ObjectRef holder;

    public final CoroutineScope scope;

    /**
     * Once-guard for completion, set by PrintHelper.invokeCallbackOnce; it is the same flag
     * printPdf uses on its own early exits.
     */
    public final AtomicBoolean cancelled;

    public final Function0 completion;

    public PdfPrintAdapter(File file, boolean chinese, String jobName, int pageCount, Ref.ObjectRef holder, CoroutineScope scope, AtomicBoolean cancelled, Function0 completion) {
        super();
        this.file = file;
        this.chinese = chinese;
        this.jobName = jobName;
        this.pageCount = pageCount;
        this.holder = holder;
        this.scope = scope;
        this.cancelled = cancelled;
        this.completion = completion;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        Job previousTask = (Job) this.holder.element;
        if (previousTask != null) {
            previousTask.cancel((CancellationException) null);
        }
        // After the scope is cancelled, no coroutine launched in it can run, so this adapter
        // cannot write again.
        CoroutineScopeKt.cancel(this.scope, null);
        PrintHelper.invokeCallbackOnce(this.cancelled, this.completion);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        try {
            // A layout cancelled before it starts is reported as cancelled, not as failed.
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                if (callback != null) {
                    callback.onLayoutCancelled();
                }
            } else if (!this.file.isFile() || this.file.length() <= 0) {
                if (callback != null) {
                    callback.onLayoutFailed(this.chinese ? "打印临时 PDF 文件不存在或为空" : "Temporary print PDF file is missing or empty");
                }
            } else {
                // Content type 0 is CONTENT_TYPE_DOCUMENT. The page count is raised to at least 1,
                // so 0 or a negative count reports 1. true tells the framework the layout changed.
                PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(this.jobName + ".pdf").setContentType(0).setPageCount(this.pageCount < 1 ? 1 : this.pageCount).build();
                if (callback != null) {
                    callback.onLayoutFinished(documentInfo, true);
                }
            }
        } catch (Throwable error) {
            // The callback is called in its own guard because it may throw too; an exception
            // without a message falls back to the localized generic text.
            try {
                if (callback != null) {
                    String message = error.getLocalizedMessage();
                    if (message == null) {
                        if (this.chinese) {
                            message = "系统打印布局失败";
                        } else {
                            message = "System print layout failed";
                        }
                    }
                    callback.onLayoutFailed(message);
                }
            } catch (Throwable ignored) {
                ResultKt.createFailure(ignored);
            }
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (destination == null) {
            if (callback != null) {
                String message;
                if (this.chinese) {
                    message = "目标文件描述符为空";
                } else {
                    message = "Destination file descriptor is null";
                }
                try {
                    callback.onWriteFailed(message);
                } catch (Throwable ignored) {
                    ResultKt.createFailure(ignored);
                }
            }
        } else if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            // The descriptor is closed and the cancellation reported in separate guards, so a
            // failing close still lets the callback run.
            try {
                destination.close();
            } catch (Throwable ignored) {
                ResultKt.createFailure(ignored);
            }
            if (callback != null) {
                try {
                    callback.onWriteCancelled();
                } catch (Throwable ignored) {
                    ResultKt.createFailure(ignored);
                }
            }
        } else {
            // Only one write may run at a time, so any earlier task is cancelled before the next
            // one starts.
            Job previousTask = (Job) this.holder.element;
            if (previousTask != null) {
                previousTask.cancel((CancellationException) null);
            }
            // Reporting to the write callback and using the descriptor are handed to the launched
            // coroutine; this method returns without waiting.
            Job task = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PdfWriteContinuation(this.file, callback, this.chinese, destination, cancellationSignal, null));
            this.holder.element = task;
            if (cancellationSignal != null) {
                // The listener captures this particular task, so a later cancel signal stops only
                // the write it started.
                cancellationSignal.setOnCancelListener(() -> task.cancel((CancellationException) null));
            }
        }
    }
}
