/*
 * Drops every cached preview entry except the one for the current page and variant, then clears
 * the neighbouring-page bitmaps and cached image state held by the preview view. Both
 * LinkedHashMaps are filtered against the single key produced by PageUtils.pageKey. If a map holds
 * no entry for that key, it ends up empty.
 */
package app.preview;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.render.PageUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PreviewRefreshAction implements Function0 {
    public final Ref.IntRef pageRef;
    public final Ref.BooleanRef variantRef;
    public final LinkedHashMap primaryCache;
    public final LinkedHashMap secondaryCache;
    public final ZoomablePreviewView previewView;

    public PreviewRefreshAction(Ref.IntRef pageRef, Ref.BooleanRef variantRef, LinkedHashMap primaryCache, LinkedHashMap secondaryCache, ZoomablePreviewView previewView) {
        this.pageRef = pageRef;
        this.variantRef = variantRef;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.previewView = previewView;
    }

    @Override
    public final Object invoke() {
        // keep only the entries belonging to the current page
        String key = PageUtils.pageKey(this.pageRef.element, this.variantRef.element);
        // Entries are removed through the iterator, which lets a LinkedHashMap be modified while
        // it is walked without a ConcurrentModificationException.
        Iterator iterator = this.primaryCache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!Intrinsics.areEqual(((Map.Entry) iterator.next()).getKey(), key)) iterator.remove();
        }
        Iterator iterator1 = this.secondaryCache.entrySet().iterator();
        while (iterator1.hasNext()) {
            if (!Intrinsics.areEqual(((Map.Entry) iterator1.next()).getKey(), key)) iterator1.remove();
        }
        ZoomablePreviewView previewView = this.previewView;
        previewView.setPrevPageBitmap(null);
        previewView.setNextPageBitmap(null);
        previewView.cachedBitmap = null;
        previewView.pixels = null;
        previewView.cachedPage = null;
        // NaN is stored instead of 0; any numeric comparison against NaN is false.
        previewView.cachedImageX = Float.NaN;
        return Unit.INSTANCE;
    }
}
