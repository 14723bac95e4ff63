package app.preview;

import android.graphics.Bitmap;

import app.convert.DownsampledPageInk;
import app.convert.PageContentBounds;

import java.util.List;

import app.render.PageUtils;

/**
 * Builds the crop layout for one page. Content bounds are cached per index in cropRects, so the
 * ink scan for a page runs only while its slot is still null.
 */
public final class PageThumbnailJob extends f1.h implements n1.p_2 {
    public final PageContentBounds[] $cropRects;
    public final int $index;
    public final Bitmap $bitmap;
    public final List $pages;
    public final o1.n_2 $config;

    public PageThumbnailJob(PageContentBounds[] cropRects, int index, Bitmap bitmap, List pages, o1.n_2 config, d1.d_2 continuation) {
        super(2, continuation);
        this.$cropRects = cropRects;
        this.$index = index;
        this.$bitmap = bitmap;
        this.$pages = pages;
        this.$config = config;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        return ((PageThumbnailJob) l((d1.d_2) completion, (w1.v_2) scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        List list = this.$pages;
        return new PageThumbnailJob(this.$cropRects, this.$index, this.$bitmap, list, this.$config, completion);
    }

    @Override
    public final Object o(Object result) {
        PageUtils.checkResult(result);
        PageContentBounds[] cropRects = this.$cropRects;
        int index = this.$index;
        PageContentBounds pageContentBounds = cropRects[index];
        Bitmap bitmap = this.$bitmap;
        if (pageContentBounds == null) {
            o1.h.f(bitmap, "bitmap");
            DownsampledPageInk findInk = PageUtils.findInk(bitmap);
            // Used when findInk returns null.
            pageContentBounds = new PageContentBounds(0.02f, 0.02f, 0.98f, 0.98f);
            if (findInk != null) {
                pageContentBounds = PageUtils.computeBounds(findInk).bounds;
            }
            // Written back so later jobs for the same index reuse these bounds.
            cropRects[index] = pageContentBounds;
        }
        PageContentBounds bounds = pageContentBounds;
        List list = this.$pages;
        o1.n_2 config = this.$config;
        // Saved page layouts are reused only when present and their count equals config.a.
        // Otherwise default crops are built from the bitmap.
        return (list == null || list.size() != config.a) ? PageUtils.defaultCrops(bitmap, config.a) : PageUtils.applyBounds(list, bounds);
    }
}
