/*
 * Completes one pending bitmap load, identified by the string key in dialog and guarded by a Long
 * token stored in title that must equal expectedScale. When the token matches, the key's entries
 * in title, label, fileName, bitmapCache and cancelCallback are cleared together. If the cancelled
 * dialog is still showing, the bitmap goes to PageUtils.storeBitmap and then to each Function2
 * waiting in the bitmapCache list; otherwise it is recycled. A missing or different token means
 * the result has been superseded, so the bitmap is recycled and no map is touched.
 */
package app.preview;

import android.app.Dialog;
import android.graphics.Bitmap;

import app.convert.Packed1BitPage;
import app.render.PageUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class BitmapLoadCallback implements Function2 {
    public final HashMap title;
    public final String dialog;
    public final long expectedScale;
    public final LinkedHashMap scrollPosition;
    public final HashMap label;
    public final HashMap fileName;
    public final HashMap bitmapCache;
    public final HashMap cancelCallback;
    public final Dialog cancelled;
    public final int scaleCounter;
    public final boolean pdfRenderer;
    public final Ref.IntRef errorCache;
    public final Ref.BooleanRef pageIndex;
    public final LinkedHashMap pageCounter;

    public BitmapLoadCallback(HashMap hashMap, String str, long j, LinkedHashMap linkedHashMap, HashMap hashMap2, HashMap hashMap3, HashMap hashMap4, HashMap hashMap5, Dialog dialog, int i, boolean z, Ref.IntRef intRef, Ref.BooleanRef boolRef, LinkedHashMap linkedHashMap2) {
        this.title = hashMap;
        this.dialog = str;
        this.expectedScale = j;
        this.scrollPosition = linkedHashMap;
        this.label = hashMap2;
        this.fileName = hashMap3;
        this.bitmapCache = hashMap4;
        this.cancelCallback = hashMap5;
        this.cancelled = dialog;
        this.scaleCounter = i;
        this.pdfRenderer = z;
        this.errorCache = intRef;
        this.pageIndex = boolRef;
        this.pageCounter = linkedHashMap2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Bitmap bitmap = (Bitmap) obj;
        Packed1BitPage bmp = (Packed1BitPage) obj2;
        Intrinsics.checkNotNullParameter(bitmap, "bmp");
        Long l = (Long) this.title.get(this.dialog);
        // A stale result: drop the bitmap unless it is the one already cached
        if (l == null || l.longValue() != this.expectedScale) {
            // isRecycled prevents a second recycle, and the check against scrollPosition compares
            // references by identity, not by equals.
            if (!bitmap.isRecycled() && this.scrollPosition.get(this.dialog) != bitmap) {
                bitmap.recycle();
            }
            return Unit.INSTANCE;
        }
        // The maps are cleared before any waiter runs, so the key is already free by the time the
        // waiters execute.
        this.title.remove(this.dialog);
        this.label.remove(this.dialog);
        this.fileName.remove(this.dialog);
        // The removed list holds Function2 waiters; a key with no list becomes an empty list, so
        // the loop below does nothing.
        List list = (List) this.bitmapCache.remove(this.dialog);
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        this.cancelCallback.remove(this.dialog);
        // Once the dialog has been dismissed, no waiter is called and the bitmap is recycled
        // unless scrollPosition still holds this exact instance.
        if (!this.cancelled.isShowing()) {
            if (!bitmap.isRecycled() && this.scrollPosition.get(this.dialog) != bitmap) {
                bitmap.recycle();
            }
        } else {
            // The bitmap is stored first, and then every waiter receives the same bitmap and page
            // in list order.
            PageUtils.storeBitmap(this.scrollPosition, this.errorCache, this.pageIndex, this.pageCounter, this.scaleCounter, this.pdfRenderer, bitmap, bmp);
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((Function2) it.next()).invoke(bitmap, bmp);
            }
        }
        return Unit.INSTANCE;
    }
}
