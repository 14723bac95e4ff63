/*
 * Cancels one pending load identified by the string key in dialog, but only while the Long token
 * in title still equals expectedScale. It removes the key from title, bitmapCache, fileName, label
 * and cancelCallback. Then, if the cancelled dialog is still showing, it runs each Function0 from
 * the removed cancelCallback list in order. A missing or different token leaves every map
 * untouched.
 */
package app.preview;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class CancelCleanupAction implements Function0 {
    public final HashMap title;
    public final String dialog;
    public final long expectedScale;
    public final HashMap bitmapCache;
    public final HashMap fileName;
    public final HashMap label;
    public final HashMap cancelCallback;
    public final Dialog cancelled;

    public CancelCleanupAction(HashMap hashMap, String str, long j, HashMap hashMap2, HashMap hashMap3, HashMap hashMap4, HashMap hashMap5, Dialog dialog) {
        this.title = hashMap;
        this.dialog = str;
        this.expectedScale = j;
        this.bitmapCache = hashMap2;
        this.fileName = hashMap3;
        this.label = hashMap4;
        this.cancelCallback = hashMap5;
        this.cancelled = dialog;
    }

    @Override
    public final Object invoke() {
        Long l = (Long) this.title.get(this.dialog);
        // Every map is cleared before the callbacks run, so the key is already free while they
        // execute; a key with no list runs nothing.
        if (l != null && l.longValue() == this.expectedScale) {
            this.title.remove(this.dialog);
            this.bitmapCache.remove(this.dialog);
            this.fileName.remove(this.dialog);
            this.label.remove(this.dialog);
            List list = (List) this.cancelCallback.remove(this.dialog);
            if (list == null) {
                list = CollectionsKt.emptyList();
            }
            if (this.cancelled.isShowing()) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((Function0) it.next()).invoke();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
