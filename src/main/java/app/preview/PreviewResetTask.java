package app.preview;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only the cache entries for the current page and variant, then drops the view's neighbour
 * bitmaps and cached pixels.
 */
public final class PreviewResetTask implements n1.a_2 {
    public final o1.n_2 pageRef;
    public final o1.k_2 variantRef;
    public final LinkedHashMap primaryCache;
    public final LinkedHashMap secondaryCache;
    public final ZoomablePreviewView previewView;

    public PreviewResetTask(o1.n_2 pageRef, o1.k_2 variantRef, LinkedHashMap primaryCache, LinkedHashMap secondaryCache, ZoomablePreviewView previewView) {
        this.pageRef = pageRef;
        this.variantRef = variantRef;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.previewView = previewView;
    }

    @Override
    public final Object b() {
        // keep only the entries belonging to the current page
        String key = V.d_2.m0(this.pageRef.a, this.variantRef.a);
        // Entries are removed through the iterator. Removing through the map while iterating would
        // throw ConcurrentModificationException.
        Iterator iterator = this.primaryCache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!o1.h.b(((Map.Entry) iterator.next()).getKey(), key)) iterator.remove();
        }
        Iterator iterator1 = this.secondaryCache.entrySet().iterator();
        while (iterator1.hasNext()) {
            if (!o1.h.b(((Map.Entry) iterator1.next()).getKey(), key)) iterator1.remove();
        }
        ZoomablePreviewView previewView = this.previewView;
        previewView.setPrevPageBitmap(null);
        previewView.setNextPageBitmap(null);
        previewView.cachedBitmap = null;
        previewView.pixels = null;
        previewView.cachedPage = null;
        // NaN marks the position as unset, because every comparison with NaN is false.
        previewView.cachedImageX = Float.NaN;
        return Z0.j_2.a;
    }
}
