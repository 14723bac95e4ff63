/*
 * Renders one PDF page into a packed 1-bit page, stepping down in quality when memory runs out.
 * PdfRenderTask holds the shared disposer lock for the whole job. It first renders at the
 * requested resolution, retries at DPI_600 after an OutOfMemoryError, and finally falls back to
 * renderFallbackPage. For DPI_1200, renderPage may hand a smart-processed palette to
 * DocumentEnhancer.decodeInParallel. Otherwise it rasterizes the native page into 16 bands and
 * packs each band with processBand, optionally removing a watermark band by band. All opening,
 * page-count reading and closing of the platform PdfRenderer happen inside
 * PdfRenderer2.renderLock.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import app.imaging.DocumentEnhancer
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope

internal class PdfRenderTask(
    private val manager: PdfRenderer2,
    private val mode: ScanFilterMode,
    private val watermarkFlag: Boolean,
    private val dpi: Resolution,
    private val cacheFlag: Boolean,
    private val uri: Uri,
    private val startIndex: Int,
    private val endIndex: Int,
    private val smartFlag: Boolean,
    private val fastFlag: Boolean,
    private val listener: ((Int) -> Unit)?,
    private val scope: CoroutineScope
) {

    suspend operator fun invoke(): Packed1BitPage {
        // A plain ORIGINAL request with watermarkFlag set is upgraded to CLEAN_WATERMARK. Every
        // other mode passes through unchanged.
        val renderMode = if (mode == ScanFilterMode.ORIGINAL && watermarkFlag) {
            ScanFilterMode.CLEAN_WATERMARK
        } else {
            mode
        }
        // token is called before the lock is taken, again once it is held, and before each retry.
        // It is also passed into every render step, which call it between stages.
        val token: () -> Unit = { BackgroundPreload(scope.coroutineContext, false).invoke() }
        token()
        // lock() comes before the try, so the finally only unlocks a lock this call actually
        // holds.
        PdfRenderer2.disposer.lock()
        try {
            token()
            // useCacheFirst is the inverse of cacheFlag on this first attempt only. Both retries
            // change the settings.
            return renderPage(
                manager,
                uri,
                startIndex,
                endIndex,
                smartFlag,
                fastFlag,
                listener,
                token,
                dpi,
                renderMode,
                watermarkFlag,
                useCacheFirst = !cacheFlag
            )
        } catch (error: OutOfMemoryError) {
            // First OutOfMemoryError: render memory is released and GC is requested. The page is
            // then rendered again at DPI_600 with the cache-first option off, whatever resolution
            // was asked for.
            manager.releaseRenderMemory()
            System.gc()
            token()
            try {
                return renderPage(
                    manager,
                    uri,
                    startIndex,
                    endIndex,
                    smartFlag,
                    fastFlag,
                    listener,
                    token,
                    Resolution.DPI_600,
                    renderMode,
                    watermarkFlag,
                    useCacheFirst = false
                )
            } catch (retryError: OutOfMemoryError) {
                // Second OutOfMemoryError: renderFallbackPage is used with enhance off. ORIGINAL
                // is kept, and every other mode becomes ENHANCE_TEXT. An error from this last step
                // is not caught here.
                manager.releaseRenderMemory()
                System.gc()
                token()
                return manager.renderFallbackPage(
                    uri,
                    startIndex,
                    endIndex,
                    smartFlag,
                    enhance = false,
                    textOnly = fastFlag,
                    mode = if (renderMode == ScanFilterMode.ORIGINAL) renderMode else ScanFilterMode.ENHANCE_TEXT,
                    progressListener = listener,
                    token = token
                )
            }
        } finally {
            // Runs on success, on each fallback and on any exception, so the disposer lock is
            // always released once.
            PdfRenderer2.disposer.unlock()
        }
    }

    private companion object {
        fun renderPage(
            renderer: PdfRenderer2,
            uri: Uri,
            pageIndex: Int,
            targetIndex: Int,
            enhance: Boolean,
            textOnly: Boolean,
            progressListener: ((Int) -> Unit)?,
            token: () -> Unit,
            dpi: Resolution,
            mode: ScanFilterMode,
            watermarkAware: Boolean,
            useCacheFirst: Boolean
        ): Packed1BitPage {
            // Only 1200 DPI takes the banded native path below.
            when (dpi) {
                // DPI_300 and DPI_600 go straight to renderWithFallback and return from there.
                // Only DPI_1200 falls through to the code below.
                Resolution.DPI_300,
                Resolution.DPI_600,
                -> return renderer.renderWithFallback(
                    uri,
                    pageIndex,
                    dpi,
                    targetIndex,
                    enhance,
                    watermarkAware,
                    textOnly,
                    mode,
                    progressListener,
                    token,
                    useCacheFirst
                )

                Resolution.DPI_1200,
                -> Unit
            }
            val renderLock = PdfRenderer2.renderLock

            // Pre-pass: the smart palette is computed ahead of opening the native renderer, but
            // only when the mode is SMART_OPTIMIZE or a cached slice file already exists for this
            // source page.
            val slice = renderer.sliceFor(uri, pageIndex)
            val cachedSlice = if (FontHelper.getCachedSliceFile(uri, slice.sourcePageIndex) != null) {
                true
            } else {
                false
            }
            val structuredPalette = if (mode == ScanFilterMode.SMART_OPTIMIZE ||
                cachedSlice
            ) {
                // renderCroppedPage returns null when no palette is produced, and that case goes
                // on to the native path.
                renderer.renderCroppedPage(uri, slice, mode, token)
            } else {
                null
            }
            if (structuredPalette != null &&
                (mode == ScanFilterMode.SMART_OPTIMIZE || structuredPalette.diagnosis.watermarkRemoved)
            ) {
                // Returns the palette decoded at the 9600 x 13504 output size. The palette is used
                // only for SMART_OPTIMIZE, or when its diagnosis reports a removed watermark.
                return DocumentEnhancer.decodeInParallel(
                    structuredPalette,
                    9600,
                    13504,
                    textOnly,
                    targetIndex,
                    token,
                    progressListener
                )
            }

            val fallbackMessage = renderer.localized(
                "无法打开文档执行原生 1200 DPI 渲染",
                "Unable to open document for native 1200 DPI rendering"
            )
            // A null descriptor skips the block and throws fallbackMessage below. use closes the
            // descriptor after the renderer and page have been closed.
            return renderer.context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                val documentRenderer = synchronized(renderLock) {
                    PdfRenderer(descriptor)
                }
                try {
                    val (cropPage, openedPage) = synchronized(renderLock) {
                        val pageCount = documentRenderer.pageCount
                        // A document with no pages fails here, before resolveSlice or openPage are
                        // called.
                        if (pageCount <= 0) {
                            throw IllegalStateException(
                                renderer.localized(
                                    "文档页数为空",
                                    "Document has no pages"
                                )
                            )
                        }
                        // The slice is resolved against the real page count, and its
                        // sourcePageIndex picks which native page to open.
                        val pageSlice = renderer.resolveSlice(uri, pageIndex, documentRenderer.pageCount)
                        pageSlice to documentRenderer.openPage(pageSlice.sourcePageIndex)
                    }
                    try {
                        val sliceCacheKey = FontHelper.buildSliceCacheKey(uri, cropPage)
                        // Whether a cached slice file exists decides whether renderWithOptions may
                        // read from the cache.
                        val watermarkPrecomputed =
                            FontHelper.getCachedSliceFile(uri, cropPage.sourcePageIndex) != null
                        // The 300 dpi palette is only built when watermark handling or shadow
                        // removal is wanted. Otherwise renderResult is null, and the early decode
                        // and global removal below cannot happen.
                        var renderResult = if (watermarkAware || mode.removesShadow) {
                            renderer.renderWithOptions(
                                renderPage = openedPage,
                                cropRect = cropPage.crop,
                                rotateCwDeg = cropPage.rotateCwDeg,
                                lockOrientation = cropPage.lockOrientation,
                                safeMarginRatio = cropPage.safeMarginRatio,
                                filterMode = mode,
                                sliceCacheKey = sliceCacheKey,
                                useCache = watermarkPrecomputed,
                                token = token
                            )
                        } else {
                            null
                        }
                        val pagePalette = renderResult?.palette
                        // Global removal is chosen only for CLEAN_WATERMARK when the palette
                        // exists, reports no orientation change and no crop, and either removed no
                        // watermark or carries mask data. Example: watermarkRemoved false with
                        // data null still qualifies, so the page is rendered in ORIGINAL mode with
                        // no band removal.
                        val shouldApplyGlobalRemoval = mode == ScanFilterMode.CLEAN_WATERMARK &&
                            pagePalette != null &&
                            pagePalette.diagnosis.appliedOrientCw == 0 &&
                            !pagePalette.diagnosis.cropTriggered &&
                            (!pagePalette.diagnosis.watermarkRemoved || pagePalette.data != null)
                        // Without global removal, a palette from SMART_OPTIMIZE or one with a
                        // removed watermark is decoded directly, and the native band loop is
                        // skipped.
                        if (!shouldApplyGlobalRemoval && pagePalette != null && (
                                mode == ScanFilterMode.SMART_OPTIMIZE ||
                                    pagePalette.diagnosis.watermarkRemoved
                                )) {
                            return@use DocumentEnhancer.decodeInParallel(
                                pagePalette,
                                9600,
                                13504,
                                textOnly,
                                targetIndex,
                                token,
                                progressListener
                            )
                        }
                        // Under global removal, watermark work is done by removeWatermarkBand.
                        // Each band is therefore packed in ORIGINAL mode, without watermark
                        // awareness, and with no palette passed along.
                        val renderMode = if (shouldApplyGlobalRemoval) ScanFilterMode.ORIGINAL else mode
                        val renderWatermarkAware = if (shouldApplyGlobalRemoval) false else watermarkAware
                        if (shouldApplyGlobalRemoval) renderResult = null

                        val outputWidth = 9600
                        val outputHeight = 13504
                        val bandHeight = 844
                        // 16 bands of 844 rows make exactly 13504 rows, so the bands cover the
                        // output height with no remainder.
                        val bandCount = 16
                        // One 9600 x 844 ARGB_8888 bitmap is reused for every band instead of
                        // allocating the whole page at once.
                        val bandBitmap = Bitmap.createBitmap(outputWidth, bandHeight, Bitmap.Config.ARGB_8888)
                        // Capacity is set to the output height because each band adds its packed
                        // rows to this list.
                        val runBuilder = ArrayList<ByteArray>(outputHeight)
                        var totalContrast = 0f
                        try {
                            // Rasterize the page in horizontal bands into one reused bitmap.
                            for (bandIndex in 0 until bandCount) {
                                // Checked once per band before any rendering, so the loop can stop
                                // between bands.
                                token()
                                val yOffset = bandIndex * bandHeight
                                // The band is cleared to opaque white first, so pixels the page
                                // render does not cover come out white and nothing is left over
                                // from the previous band.
                                bandBitmap.eraseColor(0xFFFFFFFF.toInt())
                                synchronized(PdfRenderer2.renderLock) {
                                    // The band is drawn at yOffset within the full 9600 x 13504
                                    // page frame, using the same crop, rotation and margin as the
                                    // resolved slice.
                                    FontHelper.renderCroppedPage(
                                        renderPage = openedPage,
                                        destination = bandBitmap,
                                        targetWidth = outputWidth,
                                        targetHeight = outputHeight,
                                        scaleFactor = 1f,
                                        yOffset = yOffset,
                                        cropRect = cropPage.crop,
                                        rotateCwDeg = cropPage.rotateCwDeg,
                                        lockOrientation = cropPage.lockOrientation,
                                        safeMarginRatio = cropPage.safeMarginRatio
                                    )
                                }

                                // The mask is applied only when the palette removed a watermark
                                // and has data. It is applied to the rendered band before packing.
                                if (shouldApplyGlobalRemoval) {
                                    val processedPalette = pagePalette
                                    if (processedPalette?.diagnosis?.watermarkRemoved == true &&
                                        processedPalette.data != null
                                    ) {
                                        DocumentEnhancer.removeWatermarkBand(
                                            bandBitmap,
                                            yOffset,
                                            outputHeight,
                                            processedPalette.data,
                                            processedPalette.width,
                                            processedPalette.height,
                                            targetIndex,
                                            processedPalette.pixels,
                                            token
                                        )
                                    }
                                }

                                // The band is packed against targetIndex, and its rows and
                                // contrast are added to the page totals.
                                val band = PdfRenderer2.processBand(
                                    bitmap = bandBitmap,
                                    targetIndex = targetIndex,
                                    enhance = enhance,
                                    watermarkAware = renderWatermarkAware,
                                    textOnly = textOnly,
                                    mode = renderMode,
                                    palette = renderResult,
                                    yOffset = yOffset,
                                    totalHeight = outputHeight,
                                    token = token
                                )
                                runBuilder += band.runs
                                totalContrast += band.contrast
                                // Progress is reported as an integer percent. Example: the first
                                // band reports 100 / 16 = 6, and the last reports 100.
                                progressListener?.invoke((bandIndex + 1) * 100 / bandCount)
                            }
                        } finally {
                            // The band bitmap is recycled even if rendering, removal or packing
                            // throws.
                            bandBitmap.recycle()
                        }
                        // Contrast is the mean of 16 per-band ratios. Because every band has the
                        // same size, this equals the black share of the whole page.
                        Packed1BitPage(
                            outputWidth,
                            outputHeight,
                            1200,
                            runBuilder,
                            totalContrast / bandCount
                        )
                    } finally {
                        // The inner finally closes the page before the outer finally closes the
                        // renderer. Both closes happen under renderLock.
                        synchronized(renderLock) {
                            openedPage.close()
                        }
                    }
                } finally {
                    synchronized(renderLock) {
                        documentRenderer.close()
                    }
                }
            } ?: throw IllegalStateException(fallbackMessage)
        }
    }
}

/** The smart page processing (DocumentEnhancer) of a print page: its palette, when the AI models could run. */
internal class RenderedPalette(@JvmField val palette: app.imaging.BitmapRenderer?)

/** One packed band of the native raster: its rows and its black share. */
internal class PackedBand(@JvmField val runs: List<ByteArray>, @JvmField val contrast: Float)

/** The slice at A4 300 dpi through the smart page processing; null when the AI models are not available. */
internal fun PdfRenderer2.renderCroppedPage(uri: Uri, slice: VirtualPageSlice, mode: ScanFilterMode, token: () -> Unit): app.imaging.BitmapRenderer? =
    withDocument(uri, localized("无法渲染页面", "Unable to render page")) { document ->
        synchronized(PdfRenderer2.renderLock) { document.openPage(slice.sourcePageIndex) }.use { page ->
            renderWithOptions(page, slice.crop, slice.rotateCwDeg, slice.lockOrientation, slice.safeMarginRatio, mode, PdfRenderer2.buildSliceCacheKey(uri, slice), true, token).palette
        }
    }

/** The open page's slice at A4 300 dpi through the smart page processing (cached by [sliceCacheKey]). */
internal fun PdfRenderer2.renderWithOptions(renderPage: PdfRenderer.Page, cropRect: NormalizedCropRect, rotateCwDeg: Int, lockOrientation: Boolean, safeMarginRatio: Float,
                                            filterMode: ScanFilterMode, sliceCacheKey: String, useCache: Boolean, token: () -> Unit): RenderedPalette {
    // The page slice is drawn onto a fixed 2480 x 3508 bitmap. It is cleared to white first, so
    // uncovered areas stay white.
    val bitmap = Bitmap.createBitmap(2480, 3508, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(android.graphics.Color.WHITE)
    // The native page render holds renderLock, the same lock used by the band renderer and the
    // open and close calls.
    synchronized(PdfRenderer2.renderLock) { PdfRenderer2.renderPageFull(renderPage, bitmap, 2480, 3508, cropRect, rotateCwDeg, lockOrientation, safeMarginRatio) }
    // The bitmap goes through DocumentEnhancer.processBitmap with the slice cache key and the
    // useCache flag. The resulting palette may be null.
    return RenderedPalette(DocumentEnhancer.processBitmap(bitmap, filterMode, sliceCacheKey, true, useCache, token))
}

/** Packs one band of the native raster: [targetIndex] is the threshold; micro gaps kept for [enhance], halftone off for [textOnly]. */
internal fun PdfRenderer2.Companion.processBand(bitmap: Bitmap, targetIndex: Int, enhance: Boolean, watermarkAware: Boolean, textOnly: Boolean, mode: ScanFilterMode,
                                                palette: RenderedPalette?, yOffset: Int, totalHeight: Int, token: () -> Unit): PackedBand {
    // Checked before packing, so a band can stop before the packer runs.
    token()
    // Shadow removal is asked of the packer only when the mode removes shadows and is not
    // ORIGINAL. Halftone is on unless textOnly is set.
    val packed = com.zallevex.brotherprint.core.render.BitmapTo1BitPacker.packBitmapTo1Bit(bitmap, targetIndex, enhance, mode.removesShadow && mode != ScanFilterMode.ORIGINAL, !textOnly)
    // Only the packed rows and the black pixel ratio are kept from the packer result.
    return PackedBand(packed.rawRows, packed.blackPixelRatio)
}
