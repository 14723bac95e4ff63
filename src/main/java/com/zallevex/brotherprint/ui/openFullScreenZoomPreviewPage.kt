/*
 * Renders one PDF page as a 1-bit preview using the caller's print settings and hands the bitmap
 * to onLoaded; any exception shows a toast naming the page instead.
 */
package com.zallevex.brotherprint.ui

import android.graphics.Bitmap
import com.zallevex.brotherprint.core.render.Pdf600DpiRenderer

suspend fun MainActivity.openFullScreenZoomPreviewPage(
    meta: Pdf600DpiRenderer.PdfMeta,
    targetPageIndex: Int,
    threshold: Int,
    preserveGaps: Boolean,
    removeShadow: Boolean,
    enableHalftone: Boolean,
    targetColorMode: Boolean,
    onLoaded: (Bitmap) -> Unit
) {
    try {
        // The seventh render argument is always true here; every other option comes from the
        // parameters.
        val pageBmp = pdfRenderer.renderFullPage1BitPreview(
            meta.uri,
            targetPageIndex,
            threshold,
            preserveGaps,
            removeShadow,
            enableHalftone,
            true,
            targetColorMode
        )
        onLoaded(pageBmp)
    } catch (e: Exception) {
        // The page number is shown 1-based, so index 0 appears as page 1.
        android.widget.Toast.makeText(this, "加载第 ${targetPageIndex + 1} 页失败: ${e.localizedMessage}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
