/*
 * Scans candidate document pages for a two-column layout and records one analysis per page index
 * in the caller's array. renderPages renders a small sample through renderPage. If no sampled page
 * qualifies, the remaining pages are marked non-candidates. Otherwise rendering continues up to 12
 * pages, and later pages copy the first qualifying result. renderPage waits on awaitRenderIdle,
 * then draws into one bitmap shared through previewBufferRef. It passes the drawing to
 * analyzePage, turning portrait pages first. analyzePage reduces the bitmap to an ink grid and
 * works from column ink profiles to find the split, the gutter and the crops.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * The A3 / two-column side of the page scan (PdfPageLoader.load): the sampled thumbnail renders
 * of candidate pages (renderPages, renderPage, awaitRenderIdle) and the analysis of one
 * thumbnail (analyzePage), which finds the gutter between two printed A4 halves and the crop of
 * each half.
 */
object A3PdfConverter {

    /**
     * Analyses a landscape thumbnail (already turned upright) of a page whose sides have [ratio]:
     * a double-column A3 sheet has ink in both halves, text lines in each (ink and blank rows
     * alternating), and a clean gutter (or a fold line) between them near the middle. The crops
     * keep each half's ink with a small margin, equally wide for both halves; top and bottom
     * follow the page's ink.
     */
    @JvmStatic fun analyzePage(index: Int, bitmap: Bitmap, ratio: Float, aspectMin: Float, aspectMax: Float): SourcePageA3Analysis {
        val ink = sample(bitmap)
        val w = ink.sampleWidth; val h = ink.sampleHeight
        val bounds = contentBounds(ink)
        // A blank page (no sample above 0.08) or a side ratio outside [aspectMin, aspectMax] ends
        // here with only the index and two false flags set.
        if (bounds == null || ratio < aspectMin || ratio > aspectMax) return SourcePageA3Analysis(index, false, false)
        // Bounds are normalized, so they are scaled back to sample rows. bottom is at least top +
        // 1, so the division by (bottom - top) below never divides by zero.
        val top = (bounds.bounds.top * h).toInt(); val bottom = max(top + 1, (bounds.bounds.bottom * h).toInt())
        // Mean ink of each column over the content rows only, between 0 and 1, so margins above
        // and below the text do not dilute it.
        val columnInk = FloatArray(w) { x -> var s = 0f; for (y in top until bottom) s += ink.ink[y * w + x]; s / (bottom - top) }
        // The gutter: the cleanest column in the middle 40 %, widened over equally clean neighbours.
        val from = (w * 0.3f).toInt(); val to = (w * 0.7f).toInt()
        var best = from
        // Takes the lightest column. On a tie, the column nearer w / 2 wins, so a wide blank
        // gutter resolves to its middle rather than its left edge.
        for (x in from..to) if (columnInk[x] < columnInk[best] || (columnInk[x] == columnInk[best] && Math.abs(x - w / 2) < Math.abs(best - w / 2))) best = x
        // A fold line: one or two dark columns at the middle with clean columns beside them.
        var fold = false
        // Searched only in the middle tenth (90..110 at w = 200). The first column darker than 0.5
        // whose neighbours 3 away are both below 0.01 replaces the gutter choice. The x >= 3 and x
        // + 3 < w checks keep those reads inside the array.
        for (x in (w * 0.45f).toInt()..(w * 0.55f).toInt()) {
            if (columnInk[x] > 0.5f && x >= 3 && x + 3 < w && columnInk[x - 3] < 0.01f && columnInk[x + 3] < 0.01f) { fold = true; best = x; break }
        }
        // A fold column is itself dark, so its cleanliness is judged by the darker of its ±3
        // neighbours. The threshold is that value plus 0.002, never below 0.004; a gutter at 0.001
        // gives 0.004.
        val clean = max(0.004f, (if (fold) max(columnInk[best - 3], columnInk[best + 3]) else columnInk[best]) + 0.002f)
        var cleanStart = best; var cleanEnd = best
        // For a fold, widening starts one column to each side, so the dark column(s) count as part
        // of the gutter.
        if (fold) { cleanStart = best - 1; cleanEnd = best + 1 }
        // Widens over each neighbour no darker than the threshold, leftward here and rightward on
        // the next line.
        while (cleanStart - 1 >= 0 && columnInk[cleanStart - 1] <= clean) cleanStart--
        while (cleanEnd + 1 < w && columnInk[cleanEnd + 1] <= clean) cleanEnd++
        val split = (cleanStart + cleanEnd + 1) / 2f / w
        val gutter = (cleanEnd - cleanStart + 1).toFloat() / w
        // Clamped to [1, w - 1] so both halves passed to stats are at least one column wide.
        val splitX = (split * w).roundToInt().coerceIn(1, w - 1)
        val left = stats(ink, 0, splitX, top, bottom); val right = stats(ink, splitX, w, top, bottom)
        // The ink spans leave out the gutter: the left one covers [0, cleanStart) and the right
        // one [cleanEnd + 1, w).
        val leftSpan = span(columnInk, 0, cleanStart, w); val rightSpan = span(columnInk, cleanEnd + 1, w, w)
        // The lighter half's mean ink must be at least a fifth of the heavier one's: 0.05 against
        // 0.2 passes (0.05 >= 0.04).
        val balanced = min(left.meanInk, right.meanInk) >= 0.2f * max(left.meanInk, right.meanInk)
        // A candidate needs ink on both sides, balance, and a gutter of at least 1.5 % of the
        // width (3 samples at w = 200) or a fold. Each half also needs ink in at least 15 % of its
        // rows and at least 3 text lines.
        val candidate = leftSpan.found && rightSpan.found && balanced && (gutter >= 0.015f || fold) &&
            left.activeRowFraction >= 0.15f && right.activeRowFraction >= 0.15f && left.lineTransitions >= 3 && right.lineTransitions >= 3
        // Crops are computed even for a non-candidate and are returned with it.
        val crop = symmetricCrop(leftSpan, rightSpan, split, bounds)
        return SourcePageA3Analysis(index, candidate, split, crop.leftCropLeft, crop.leftCropRight, crop.leftAlignCenterRatioX, crop.rightCropLeft, crop.rightCropRight,
            crop.rightAlignCenterRatioX, crop.cropTop, crop.cropBottom, gutter, fold, 0, false)
    }

    /** Ink (0 white … 1 black) of the thumbnail on a grid at most 200 samples wide. */
    private fun sample(bitmap: Bitmap): DownsampledPageInk {
        // step is the ceiling of the long side / 200. For a 640 x 452 bitmap, step = 4, giving a
        // 160 x 113 grid.
        val step = max(1, (max(bitmap.width, bitmap.height) + 199) / 200)
        // Pixels past w * step or h * step are never read. At 640 x 450, h = 112, so rows 448 and
        // 449 are skipped.
        val w = max(1, bitmap.width / step); val h = max(1, bitmap.height / step)
        // A single row buffer is reused for every getPixels call.
        val row = IntArray(bitmap.width)
        val ink = FloatArray(w * h)
        for (y in 0 until h * step) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in 0 until w * step) {
                val p = row[x]
                // The integer weights sum to 256, so the shift by 8 keeps luma within 0..255.
                val luma = (Color.red(p) * 77 + Color.green(p) * 150 + Color.blue(p) * 29) shr 8
                // Each pixel adds its ink divided by step², so a cell ends as the mean ink of its
                // step x step block.
                ink[(y / step) * w + x / step] += (255 - luma) / 255f / (step * step)
            }
        }
        return DownsampledPageInk(ink, w, h)
    }

    /** The box around every sample with ink, normalized; null for an empty page. */
    private fun contentBounds(ink: DownsampledPageInk): ContentBounds? {
        val w = ink.sampleWidth; val h = ink.sampleHeight
        var l = w; var t = h; var r = -1; var b = -1
        // A sample counts as ink above 0.08, a higher bar than the 0.004 and 0.01 used in column
        // and row tests.
        for (y in 0 until h) for (x in 0 until w) if (ink.ink[y * w + x] > 0.08f) { l = min(l, x); r = max(r, x); t = min(t, y); b = max(b, y) }
        if (r < 0) return null
        // Right and bottom edges are exclusive, hence the + 1.
        return ContentBounds(PageContentBounds(l.toFloat() / w, t.toFloat() / h, (r + 1f) / w, (b + 1f) / h), (b + 1f) / h)
    }

    /**
     * A row is active when its mean ink exceeds 0.01. Blank/ink switches are counted and halved to
     * give lines: blank, ink, blank, ink, blank gives 4 switches, so 2 lines. An odd count rounds
     * down.
     */
    private fun stats(ink: DownsampledPageInk, x0: Int, x1: Int, y0: Int, y1: Int): ColumnTextStats {
        val w = ink.sampleWidth
        var total = 0f; var active = 0; var transitions = 0; var inked = false
        for (y in y0 until y1) {
            var s = 0f
            for (x in x0 until x1) s += ink.ink[y * w + x]
            total += s
            val now = s / max(1, x1 - x0) > 0.01f
            if (now) active++
            if (now != inked) { transitions++; inked = now }
        }
        // max(1, …) keeps an empty row or column range from dividing by zero.
        val rows = max(1, y1 - y0)
        return ColumnTextStats(total / (rows * max(1, x1 - x0)), active.toFloat() / rows, transitions / 2)
    }

    /** The columns of [x0, x1) that carry ink: all of them, and those with at least a fifth of the busiest. */
    private fun span(columnInk: FloatArray, x0: Int, x1: Int, w: Int): HalfInkSpan {
        var first = -1; var last = -1; var peak = 0f
        // The 0.004 floor matches the lowest gutter threshold, so columns counted as clean there
        // carry no ink here.
        for (x in x0 until x1) if (columnInk[x] > 0.004f) { if (first < 0) first = x; last = x; peak = max(peak, columnInk[x]) }
        if (first < 0) return HalfInkSpan(false, 0f, 0f, 0f, 0f)
        var bodyFirst = first; var bodyLast = last
        // Faint edge columns below a fifth of the peak are trimmed from the body. Each loop is
        // bounded by the other end, so the body never inverts.
        while (bodyFirst < last && columnInk[bodyFirst] < peak * 0.2f) bodyFirst++
        while (bodyLast > bodyFirst && columnInk[bodyLast] < peak * 0.2f) bodyLast--
        return HalfInkSpan(true, first.toFloat() / w, (last + 1f) / w, bodyFirst.toFloat() / w, (bodyLast + 1f) / w)
    }

    /** Crops of both halves with a 1 % margin, widened to the same width so both print at one scale. */
    private fun symmetricCrop(l: HalfInkSpan, r: HalfInkSpan, split: Float, bounds: ContentBounds): SymmetricHalfCropBounds {
        // Each half's ink span is grown by 0.01 per side, kept within [0, split] for the left half
        // and [split, 1] for the right.
        val leftSolution = HalfCropSolution(max(0f, l.fullMinNorm - 0.01f), min(split, l.fullMaxNorm + 0.01f), 0.5f)
        val rightSolution = HalfCropSolution(max(split, r.fullMinNorm - 0.01f), min(1f, r.fullMaxNorm + 0.01f), 0.5f)
        // The narrower crop is widened outward (left crop leftward, right crop rightward). Left
        // 0.05–0.47 and right 0.53–0.90 give width 0.42, and the right crop becomes 0.53–0.95.
        // Clamping at 0 or 1 can leave the widths unequal.
        val width = max(leftSolution.cropRight - leftSolution.cropLeft, rightSolution.cropRight - rightSolution.cropLeft)
        val ll = max(0f, leftSolution.cropRight - width); val rr = min(1f, rightSolution.cropLeft + width)
        // Top and bottom come from the page's content bounds plus 0.01, within [0, 1].
        return SymmetricHalfCropBounds(ll, leftSolution.cropRight, leftSolution.alignCenterRatioX, rightSolution.cropLeft, rr, rightSolution.alignCenterRatioX,
            max(0f, bounds.bounds.top - 0.01f), min(1f, bounds.bounds.bottom + 0.01f))
    }

    @JvmStatic @JvmName("renderPlan")
    internal suspend fun renderPages(
        outputAnalyses: Array<SourcePageA3Analysis?>,
        pageSizes: List<Pair<Int, Int>>,
        previewBufferRef: Ref.ObjectRef<Bitmap?>,
        renderer: PdfRenderer2,
        uri: Uri,
        password: String,
        scope: CoroutineScope,
        isImage: Boolean,
        isPreview: Boolean,
        candidateIndices: List<Int>,
        isUnknownPortrait: Boolean
    ) {
        if (candidateIndices.isEmpty()) {
            return
        }
        // Render a small sample first to decide whether the rest is worth rendering
        val sampleIndices = if (candidateIndices.size <= 6) {
            candidateIndices
        } else {
            linkedSetOf(
                candidateIndices[0],
                candidateIndices[1],
                candidateIndices[2],
                candidateIndices[candidateIndices.size / 4],
                candidateIndices[candidateIndices.size / 2]
            ).toList()
        }
        var rendered = 0
        var template: SourcePageA3Analysis? = null
        for (index in sampleIndices) {
            val analysis = renderPage(pageSizes, previewBufferRef, renderer, uri, password, scope, isImage, isPreview, index)
            outputAnalyses[index] = analysis
            rendered++
            if (analysis.isCandidateDoubleColumnA3 && template == null) {
                template = analysis
            }
        }
        // With no qualifying sample, the sampled results stay and each other candidate gets a
        // non-candidate entry flagged with isUnknownPortrait.
        if (template == null) {
            for (index in candidateIndices) {
                if (outputAnalyses[index] != null) {
                    continue
                }
                outputAnalyses[index] = SourcePageA3Analysis(
                    pageIndex = index,
                    isCandidateDoubleColumnA3 = false,
                    isPortraitSourcePage = isUnknownPortrait
                )
            }
            return
        }
        // Past 12 rendered pages, the remaining ones reuse the first candidate's analysis
        for (index in candidateIndices) {
            if (outputAnalyses[index] != null) {
                continue
            }
            val analysis = if (rendered < 12) {
                renderPage(pageSizes, previewBufferRef, renderer, uri, password, scope, isImage, isPreview, index)
            } else {
                template.copy(pageIndex = index)
            }
            outputAnalyses[index] = analysis
            if (rendered < 12) {
                rendered++
            }
        }
    }

    @JvmStatic @JvmName("renderExport")
    internal suspend fun renderPage(
        pageSizes: List<Pair<Int, Int>>,
        previewBufferRef: Ref.ObjectRef<Bitmap?>,
        renderer: PdfRenderer2,
        uri: Uri,
        password: String,
        scope: CoroutineScope,
        isImage: Boolean,
        isPreview: Boolean,
        index: Int
    ): SourcePageA3Analysis {
        // The wait comes before the shared buffer is touched.
        awaitRenderIdle(scope, isPreview)
        val pageSize = pageSizes[index]
        val width = pageSize.first
        val height = pageSize.second
        val ratio = width / height.toFloat()
        // The long side is 640 and the short side is clamped to 280..560. An 842 x 595 page gives
        // 640 x 452; 595 x 842 gives 452 x 640.
        val targetWidth = if (width >= height) 640 else (640f * ratio).roundToInt().coerceIn(280, 560)
        val targetHeight = if (width >= height) (640f / ratio).roundToInt().coerceIn(280, 560) else 640
        // The shared buffer is reused only while it still has the target size
        var buffer = previewBufferRef.element
        // The buffer is replaced when it is missing, recycled or of another size. A still-live old
        // buffer is recycled first.
        if (buffer == null || buffer.isRecycled || buffer.width != targetWidth || buffer.height != targetHeight) {
            if (buffer != null && !buffer.isRecycled) {
                buffer.recycle()
            }
            buffer = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            previewBufferRef.element = buffer
        }
        // Erased to white so areas not drawn read as zero ink.
        buffer.eraseColor(Color.WHITE)
        val renderTarget = PageRenderer(index, buffer, targetWidth, targetHeight)
        val imageWidth: Float
        val imageHeight: Float
        // Orientation and ratio below come from the size useDocument returns, not from pageSizes.
        val size = renderer.useDocument(uri, password, renderTarget)
        imageWidth = size.first.toFloat()
        imageHeight = size.second.toFloat()
        scope.ensureActive()
        // Pages whose long/short side ratio falls outside this window are never candidates. Images
        // are allowed a wider window than documents.
        val aspectMin = if (isImage) 1.16f else 1.18f
        val aspectMax = if (isImage) 2.35f else 1.68f
        // Floored at 1 so neither ratio divides by zero.
        val canonicalWidth = imageWidth.coerceAtLeast(1.0f)
        val canonicalHeight = imageHeight.coerceAtLeast(1.0f)
        val landscapeRatio = canonicalWidth / canonicalHeight
        return if (canonicalWidth >= canonicalHeight) {
            analyzePage(index, buffer, landscapeRatio, aspectMin, aspectMax)
        } else {
            val portraitRatio = canonicalHeight / canonicalWidth
            if (portraitRatio !in aspectMin..aspectMax) {
                SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = true)
            } else {
                val preferredRotation = BitmapUtils.rotation(buffer)
                // Only a result of 90 or 270 leads to analysis; any other value gives a
                // non-candidate portrait entry.
                if (preferredRotation != 90 && preferredRotation != 270) {
                    SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = true)
                } else {
                    val rotatedBitmap = BitmapUtils.rotate(buffer, preferredRotation)
                    try {
                        analyzePage(index, rotatedBitmap, portraitRatio, aspectMin, aspectMax)
                    } finally {
                        // When rotate hands back the buffer itself, it is not recycled, since the
                        // buffer stays shared through previewBufferRef.
                        if (rotatedBitmap != buffer && !rotatedBitmap.isRecycled) {
                            rotatedBitmap.recycle()
                        }
                    }.copy(
                        preRotateCwDeg = preferredRotation,
                        isPortraitSourcePage = true
                    )
                }
            }
        }
    }

    @JvmStatic @JvmName("renderSingle")
    internal suspend fun awaitRenderIdle(scope: CoroutineScope, isPreview: Boolean) {
        // Cancellation is checked on every call, in preview or not.
        scope.ensureActive()
        if (!isPreview) {
            return
        }
        // In preview, polls every 35 ms until PdfRenderer2.activeRenders reads zero, checking
        // cancellation after each wait.
        while (PdfRenderer2.activeRenders.get() > 0) {
            delay(35L)
            scope.ensureActive()
        }
    }
}
