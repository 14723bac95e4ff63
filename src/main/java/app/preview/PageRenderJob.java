/*
 * Coroutine body that returns the crop list for one page of a multi-page preview. It first makes
 * sure cropRects[index] holds the page's content bounds, computing them once from the bitmap in
 * source and caching them in the shared array. It then tries to reuse the crop layout of the page
 * at current.element, taken from pageCache and re-fitted to this page's bounds, and otherwise
 * builds default crops. The result is always returned as a new mutable list.
 */
package app.preview;

import android.graphics.Bitmap;

import app.convert.DownsampledPageInk;
import app.convert.PageContentBounds;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import app.render.PageUtils;

public final class PageRenderJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PageContentBounds[] $cropRects;
    public final int $index;
    public final Ref.ObjectRef $source;
    public final Ref.IntRef $current;
    public final int $total;
    public final List[] $pageCache;
    public final boolean $settingsChanged;
    public final Ref.IntRef $config;

    /**
     * The arrays and Ref holders are shared with the caller, so writes into cropRects are visible
     * to later jobs. current and config are read when the job runs, not when it is built.
     */
    public PageRenderJob(PageContentBounds[] cropRects, int index, Ref.ObjectRef source, Ref.IntRef current, int total, List[] pageCache, boolean settingsChanged, Ref.IntRef config, Continuation continuation) {
        super(2, continuation);
        this.$cropRects = cropRects;
        this.$index = index;
        this.$source = source;
        this.$current = current;
        this.$total = total;
        this.$pageCache = pageCache;
        this.$settingsChanged = settingsChanged;
        this.$config = config;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh instance bound to the completion and runs it right away with a Unit
        // result.
        return ((PageRenderJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // create copies every captured value into the new instance, so each run works on the same
        // shared arrays and holders.
        boolean settingsChanged = this.$settingsChanged;
        Ref.IntRef config = this.$config;
        return new PageRenderJob(this.$cropRects, this.$index, this.$source, this.$current, this.$total, this.$pageCache, settingsChanged, config, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        PageContentBounds[] cropRects = this.$cropRects;
        int index = this.$index;
        // A non-null entry means an earlier job already measured this page, so the ink scan is
        // skipped.
        PageContentBounds pageContentBounds = cropRects[index];
        Ref.ObjectRef source = this.$source;
        if (pageContentBounds == null) {
            Bitmap bitmap = (Bitmap) source.element;
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            // findInk can return null, and in that case the fixed 0.02–0.98 box set on the next
            // line is kept.
            DownsampledPageInk findInk = PageUtils.findInk(bitmap);
            pageContentBounds = new PageContentBounds(0.02f, 0.02f, 0.98f, 0.98f);
            if (findInk != null) {
                pageContentBounds = PageUtils.computeBounds(findInk).bounds;
            }
            // The bounds are cached in the shared array so later jobs for this index reuse them.
            cropRects[index] = pageContentBounds;
        }
        PageContentBounds bounds = pageContentBounds;
        Ref.IntRef current = this.$current;
        int currentIndex = current.element;
        List[] pageCache = this.$pageCache;
        // A layout is borrowed only from a different page inside [0, total). For example, with
        // total 5, a current of 2 and an index of 3 borrow pageCache[2], while a current of 3, -1
        // or 5 gives null.
        List list = (currentIndex < 0 || currentIndex >= this.$total || currentIndex == index) ? null : pageCache[currentIndex];
        boolean settingsChanged = this.$settingsChanged;
        Ref.IntRef config = this.$config;
        // Default crops from the source bitmap are used whenever settings changed, nothing was
        // borrowed, or the borrowed size differs from config.element.
        return CollectionsKt.toMutableList((!settingsChanged && list != null && list.size() == config.element) ? PageUtils.applyBounds(list, bounds) : PageUtils.defaultCrops((Bitmap) source.element, config.element));
    }
}
