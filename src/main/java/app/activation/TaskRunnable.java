/*
 * Runnable with two jobs chosen by mode. Mode 0 shows a dialog on a live activity, and its message
 * includes the code in tag formatted by Preconditions.formatDeviceCode. Mode 1 JPEG-encodes a
 * BitmapRenderer and stores it under key in DocumentEnhancer.largeCache and through saveEntry. It
 * stores the page only if DocumentEnhancer.counter still equals the value held in the Ref.LongRef,
 * and it decrements DocumentEnhancer.activePrefetches whether or not caching succeeded. Other mode
 * values do nothing.
 */
package app.activation;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.imaging.DocumentEnhancer;
import app.imaging.EncodedPage;
import app.imaging.BitmapRenderer;


import kotlin.jvm.internal.Ref;
import app.common.Preconditions;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object tag;
    public final Object callback;

    /**
     * Constructor for mode 1: payload is the page to encode, tag is the cache key, and callback
     * holds the counter value the task must match.
     */
    public TaskRunnable(BitmapRenderer payload, String tag, Ref.LongRef callback) {
        this.mode = 1;
        this.payload = payload;
        this.tag = tag;
        this.callback = callback;
    }

    @Override 
    public final void run() {
        switch (this.mode) {
            case 0: {
                LicenseManager licenseManager = (LicenseManager) this.payload;
                licenseManager.getClass();
                // In mode 0, callback is the Activity and tag is the code string passed to
                // Preconditions.formatDeviceCode.
                Activity activity = (Activity) this.callback;
                if (LicenseManager.isActivityAlive(activity)) {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                    alertDialogBuilder.setTitle("\ud83c\udf89 \u53d7\u9080\u771f\u673a\u6253\u5370\u798f\u5229\u5230\u8d26\uff01");
                    alertDialogBuilder.setMessage("\u68c0\u6d4b\u5230\u60a8\u53d7\u597d\u53cb (" + Preconditions.formatDeviceCode((String) this.tag)
                            + ") \u9080\u8bf7\u5e76\u5df2\u5b8c\u6210\u9996\u6b21\u771f\u673a\u6253\u5370\uff01\n\n\ud83c\udf81 \u5b9d\u5854\u4e91\u7aef\u5df2\u4e3a\u60a8\u548c\u60a8\u7684\u9080\u8bf7\u597d\u53cb\u3010\u53cc\u65b9\u540c\u65f6\u81ea\u52a8\u5f00\u901a +7 \u5929 \u5c40\u57df\u7f51+\u8fdc\u7a0b\u5168\u80fd Pro \u4f1a\u5458\u3011\uff01\n\n\ud83d\udca1 \u60a8\u4e5f\u53ef\u4ee5\u70b9\u51fb\u4e3b\u754c\u9762\u300e\ud83c\udf81 \u63a8\u5e7f\u9886Pro\u300f\u5206\u4eab\u60a8\u7684\u4e13\u5c5e\u94fe\u63a5\uff0c\u6bcf\u9080 1 \u4eba\u771f\u673a\u6253\u5370\u518d\u53e0\u52a0 +7 \u5929\uff0c\u6ee1 3 \u4eba\u8d2d\u5361\u9001\u5168\u80fd Pro \u5e74\u4f1a\u5458\u3001\u6ee1 5 \u4eba\u8d2d\u5361\u76f4\u63a5\u514d\u8d39\u62ff\u6c38\u4e45\u4e70\u65ad\u7248\uff01");
                    // A null listener means the button only closes the dialog.
                    alertDialogBuilder.setPositiveButton("\u592a\u68d2\u4e86", null);
                    licenseManager.showDialogSafely(activity, alertDialogBuilder.create());
                }
                return;
            }
            case 1: {
                BitmapRenderer entry = (BitmapRenderer) this.payload;
                String key = (String) this.tag;
                Ref.LongRef appState = (Ref.LongRef) this.callback;
                try {
                    Object lock = DocumentEnhancer.cacheLock2;
                    boolean stored = false;
                    boolean isCurrent;
                    // The counter is read under cacheLock2, the same lock that guards the store
                    // below, so this comparison and the later put see a consistent value.
                    synchronized (lock) {
                        isCurrent = DocumentEnhancer.counter == appState.element;
                    }
                    if (isCurrent) {
                        DocumentEnhancer instance = DocumentEnhancer.INSTANCE;
                        // Only cache while at least 80 MiB are available
                        if (DocumentEnhancer.availableMemory() >= 83886080L) {
                            // Encoding runs outside the lock so that other holders of cacheLock2
                            // are not blocked during JPEG work. As a result, the counter can
                            // change meanwhile and must be checked again before storing.
                            EncodedPage encodedPage = DocumentEnhancer.encodeJpegPage(entry);
                            // A null result from the encoder stores nothing.
                            if (encodedPage != null) {
                                // Store only if the counter did not change while encoding
                                synchronized (lock) {
                                    if (DocumentEnhancer.counter == appState.element) {
                                        DocumentEnhancer.largeCache.put(key, encodedPage);
                                        stored = true;
                                    }
                                }
                                // saveEntry runs outside the lock and only after the in-memory
                                // put. A task whose counter went stale during encoding therefore
                                // writes neither store.
                                if (stored) {
                                    DocumentEnhancer.saveEntry(key, encodedPage);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Catching Throwable above, including OutOfMemoryError from encoding, guarantees
                // this decrement runs once per mode-1 task.
                DocumentEnhancer.activePrefetches.decrementAndGet();
                return;
            }
        }
    }

    /**
     * General constructor. The arguments come in the order payload, callback, tag, mode.
     */
    public TaskRunnable(Object payload, Object callback, Object tag, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.callback = callback;
        this.tag = tag;
    }
}
