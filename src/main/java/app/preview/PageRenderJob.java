package app.preview;

import android.graphics.Bitmap;

import app.convert.DownsampledPageInk;
import app.convert.PageContentBounds;

import java.util.List;

import app.render.PageUtils;

/**
 * Builds the crop layout for page index, borrowing the layout of the page in current when that is
 * allowed.
 */
public final class PageRenderJob extends f1.h implements n1.p_2 {
    public final PageContentBounds[] $cropRects;
    public final int $index;
    public final o1.p_2 $source;
    public final o1.n_2 $current;
    public final int $total;
    public final List[] $pageCache;
    public final boolean $settingsChanged;
    public final o1.n_2 $config;

    public PageRenderJob(PageContentBounds[] cropRects, int index, o1.p_2 source, o1.n_2 current, int total, List[] pageCache, boolean settingsChanged, o1.n_2 config, d1.d_2 continuation) {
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
    public final Object f(Object scope, Object completion) {
        return ((PageRenderJob) l((d1.d_2) completion, (w1.v_2) scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        boolean settingsChanged = this.$settingsChanged;
        o1.n_2 config = this.$config;
        return new PageRenderJob(this.$cropRects, this.$index, this.$source, this.$current, this.$total, this.$pageCache, settingsChanged, config, completion);
    }

    @Override
    public final Object o(Object result) {
        PageUtils.checkResult(result);
        PageContentBounds[] cropRects = this.$cropRects;
        int index = this.$index;
        PageContentBounds pageContentBounds = cropRects[index];
        o1.p_2 source = this.$source;
        // Same per-index caching as the thumbnail job: the ink scan runs only while the slot is
        // null, and the result is stored back.
        if (pageContentBounds == null) {
            Bitmap bitmap = (Bitmap) source.a;
            o1.h.f(bitmap, "bitmap");
            DownsampledPageInk findInk = PageUtils.findInk(bitmap);
            pageContentBounds = new PageContentBounds(0.02f, 0.02f, 0.98f, 0.98f);
            if (findInk != null) {
                pageContentBounds = PageUtils.computeBounds(findInk).bounds;
            }
            cropRects[index] = pageContentBounds;
        }
        PageContentBounds bounds = pageContentBounds;
        o1.n_2 current = this.$current;
        int currentIndex = current.a;
        List[] pageCache = this.$pageCache;
        // Another page's list is borrowed only when currentIndex lies in 0..total-1 and differs
        // from index. Example: total 5, current 2 and index 3 read pageCache[2], while current -1
        // or 3 yields null.
        List list = (currentIndex < 0 || currentIndex >= this.$total || currentIndex == index) ? null : pageCache[currentIndex];
        boolean settingsChanged = this.$settingsChanged;
        o1.n_2 config = this.$config;
        // Default crops from the source bitmap are used whenever settings changed, nothing was
        // borrowed, or the borrowed size differs from config.a.
        return a1.j_2.F1((!settingsChanged && list != null && list.size() == config.a) ? PageUtils.applyBounds(list, bounds) : PageUtils.defaultCrops((Bitmap) source.a, config.a));
    }
}
