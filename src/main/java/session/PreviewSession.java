package session;

import android.app.Dialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/**
 * The open full-screen preview dialog, as the activity sees it while the dialog shows: its status
 * banner, the page-count change, a page rendered by the activity, and the cache trim for low
 * memory. The activity keeps one in its preview-controller field and drops it on dismiss.
 */
public final class PreviewSession {
    public final Dialog dialog;
    /** (message, connected): shows or hides the dialog's status banner. */
    public final Function2<Object, Object, Object> statusCallback;
    /** (page count): the document changed under the dialog. */
    public final Function1<Object, Object> countCallback;
    /** (page, show output, bitmap, packed page): a page the activity rendered for the dialog. */
    public final Function4<Integer, Object, Object, Object, Object> pageCallback;
    /** Drops every cached page but the shown one. */
    public final Function0<Object> resetTask;

    public PreviewSession(Dialog dialog, Function2 statusCallback, Function1 countCallback, Function4 pageCallback, Function0 resetTask) {
        this.dialog = dialog;
        this.statusCallback = statusCallback;
        this.countCallback = countCallback;
        this.pageCallback = pageCallback;
        this.resetTask = resetTask;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** The screen asks under these names too whether the dialog shows. */
    public boolean isAttached() {
        return isShowing();
    }

    public boolean isActive() {
        return isShowing();
    }

    public boolean isRunning() {
        return isShowing();
    }

    public void updatePageCount(int pageCount) {
        countCallback.invoke(pageCount);
    }

    /** The screen tells the new page count under these names too. */
    public void setPageCount(int pageCount) {
        updatePageCount(pageCount);
    }

    public void onCountChanged(int pageCount) {
        updatePageCount(pageCount);
    }
}
