package app.preview

import android.graphics.Bitmap
import app.convert.ManualSplitPageLoader
import app.convert.PdfMeta
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 class PageRenderFunction(
    private val activity: MainActivity,
    private val meta: PdfMeta
) {
    /** The form the split dialog builds it in, `new PageRenderFunction(activity, meta, null)`; the last slot is not used. */
    constructor(activity: MainActivity, meta: PdfMeta, @Suppress("UNUSED_PARAMETER") unused: Any?) : this(activity, meta)

    /**
     * Runs the loader on the Default dispatcher and returns the page bitmap it draws.
     */
    suspend operator fun invoke(pageIndex: Int, smoothing: Int, dpi: Int): Bitmap {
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
