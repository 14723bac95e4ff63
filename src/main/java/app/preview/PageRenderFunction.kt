package app.preview

import app.convert.ManualSplitPageLoader
import app.convert.PdfMeta
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 class PageRenderFunction(
    private val activity: MainActivity,
    private val meta: PdfMeta
) {
    /**
     * Runs the loader on the Default dispatcher. The result comes back as Any, so callers must
     * cast it.
     */
    suspend operator fun invoke(pageIndex: Int, smoothing: Int, dpi: Int): Any {
        return withContext(
            Dispatchers.Default,
            ManualSplitPageLoader(
                dpi,
                smoothing,
                activity.pdfRenderer,
                meta.uri,
                pageIndex
            )
        )
    }
}
