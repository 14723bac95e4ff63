/*
 * Coroutine body that returns the crop list for one page from a given bitmap and an optional saved
 * layout. Like PageRenderJob, it computes the page's content bounds once and caches them in the
 * shared cropRects array. It then fits the saved layout to those bounds, or builds default crops
 * when the layout can't be used.
 */
package app.preview;

import android.graphics.Bitmap;

import app.convert.DownsampledPageInk;
import app.convert.PageContentBounds;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import app.render.PageUtils;

public final class PageThumbnailJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PageContentBounds[] $cropRects;
    public final int $index;
    public final Bitmap $bitmap;
    public final List $pages;
    public final Ref.IntRef $config;

    public PageThumbnailJob(PageContentBounds[] cropRects, int index, Bitmap bitmap, List pages, Ref.IntRef config, Continuation continuation) {
        super(2, continuation);
        this.$cropRects = cropRects;
        this.$index = index;
        this.$bitmap = bitmap;
        this.$pages = pages;
        this.$config = config;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Creates a fresh instance for this scope's completion and runs it at once with a Unit
        // result.
        return ((PageThumbnailJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // create keeps the same bitmap, page list and shared holders, so every run sees the same
        // inputs.
        List list = this.$pages;
        return new PageThumbnailJob(this.$cropRects, this.$index, this.$bitmap, list, this.$config, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        PageContentBounds[] cropRects = this.$cropRects;
        int index = this.$index;
        // A cached entry means this page's bounds were already found by this job or by
        // PageRenderJob on the same array.
        PageContentBounds pageContentBounds = cropRects[index];
        Bitmap bitmap = this.$bitmap;
        if (pageContentBounds == null) {
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            // If no ink is found, findInk returns null and the fixed 0.02–0.98 box below is kept.
            DownsampledPageInk findInk = PageUtils.findInk(bitmap);
            pageContentBounds = new PageContentBounds(0.02f, 0.02f, 0.98f, 0.98f);
            if (findInk != null) {
                pageContentBounds = PageUtils.computeBounds(findInk).bounds;
            }
            // The result is stored so later jobs for this index skip the scan.
            cropRects[index] = pageContentBounds;
        }
        PageContentBounds bounds = pageContentBounds;
        List list = this.$pages;
        // config is read at run time, so a page count changed after construction still decides
        // whether the saved layout is reused.
        Ref.IntRef config = this.$config;
        // Saved page layouts are reused only when present and their count equals config.element.
        // Otherwise default crops are built from the bitmap.
        return (list == null || list.size() != config.element) ? PageUtils.defaultCrops(bitmap, config.element) : PageUtils.applyBounds(list, bounds);
    }
}
