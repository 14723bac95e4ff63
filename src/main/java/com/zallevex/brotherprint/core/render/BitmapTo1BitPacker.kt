/*
 * Converts an Android bitmap into a 1-bit-per-pixel page image and a grayscale preview, and
 * compresses packed rows with PackBits. Both public renderers hand the bitmap to
 * processBitmapRows, which streams rows through a pipeline of ring buffers: luma and chroma
 * extraction, thin-stroke darkening, a 5x5 blur capped by the stroke row, an optional micro-gap
 * filter, and then a per-pixel black, white or halftone decision. packBitmapTo1Bit packs each
 * decided row MSB-first into bytes, while render1BitPreviewBitmap paints the per-pixel gray level
 * instead. compressPackBits is independent and works on one packed row at a time.
 */
package com.zallevex.brotherprint.core.render

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Holds only constants and a table that is only read; each call allocates its own buffers, so
 * calls share no mutable state.
 */
object BitmapTo1BitPacker {

    // A4 @ 600 dpi
    const val A4_600DPI_WIDTH_PX = 4800
    const val A4_600DPI_HEIGHT_PX = 6752
    /**
     * 4800 / 8 = 600 bytes per packed row, because each byte carries 8 pixels.
     */
    const val A4_600DPI_BYTES_PER_ROW = A4_600DPI_WIDTH_PX / 8

    /**
     * These three values and the default all lie inside the 70..235 clamp, so passing any of them
     * as threshold leaves it unchanged.
     */
    const val DENSE_STROKE_THRESHOLD = 118
    const val DEFAULT_PC_MATCH_THRESHOLD = 146
    const val DARK_BOLD_THRESHOLD = 168

    /**
     * Same value as DEFAULT_PC_MATCH_THRESHOLD (146).
     */
    const val WATERMARK_CLEAN_THRESHOLD = DEFAULT_PC_MATCH_THRESHOLD

    /**
     * Halftone threshold table: a pixel prints black when its computed weight is greater than the
     * entry at [y and 7][x and 7], so the pattern repeats every 8 pixels in both directions.
     */
    private val LASER_HALFTONE_8X8: Array<IntArray> = arrayOf(
        intArrayOf(48, 16, 32, 52, 50, 18, 34, 54),
        intArrayOf(44, 0, 4, 20, 46, 2, 6, 22),
        intArrayOf(28, 12, 8, 36, 30, 14, 10, 38),
        intArrayOf(60, 40, 24, 56, 62, 42, 26, 58),
        intArrayOf(51, 19, 35, 55, 49, 17, 33, 53),
        intArrayOf(47, 3, 7, 23, 45, 1, 5, 21),
        intArrayOf(31, 15, 11, 39, 29, 13, 9, 37),
        intArrayOf(63, 43, 27, 59, 61, 41, 25, 57)
    )

    /**
     * widthPx is the width padded to a multiple of 8, not the source width. rawRows holds one
     * array of bytesPerRow bytes per source row, with a 1 bit meaning black. blackPixelRatio is
     * computed over the padded area.
     */
    data class Packed1BitPage(
        val widthPx: Int,
        val heightPx: Int,
        val bytesPerRow: Int,
        val rawRows: List<ByteArray>,
        val blackPixelRatio: Float
    )

    /**
     * threshold: smoothed luma below this prints black; it is clamped to 70..235.
     * removePaperShadow: if true, only colored pixels are halftoned and uncolored light gray prints as white.
     */
    fun packBitmapTo1Bit(
        bitmap: Bitmap,
        threshold: Int = DEFAULT_PC_MATCH_THRESHOLD,
        preserveMicroGaps: Boolean = false,
        removePaperShadow: Boolean = false,
        enableHalftone: Boolean = true,
        onRowProgress: ((Int) -> Unit)? = null
    ): Packed1BitPage {
        val widthPx = bitmap.width
        val heightPx = bitmap.height
        // Rounds the width up to whole bytes; for example, a width of 4801 pads to 4808 pixels,
        // which is 601 bytes per row.
        val paddedWidthPx = ((widthPx + 7) / 8) * 8
        val bytesPerRow = paddedWidthPx / 8
        // Out-of-range thresholds are pulled to the nearest bound, so 50 becomes 70 and 250
        // becomes 235.
        val clampedThreshold = threshold.coerceIn(70, 235)

        val rawRows = ArrayList<ByteArray>(heightPx)
        var totalBlackCount = 0L

        // The callback runs once per row, top to bottom. The rowBits array it receives is reused
        // for the next row, which is why every row is copied into a freshly allocated packedRow.
        processBitmapRows(
            bitmap = bitmap,
            clampedThreshold = clampedThreshold,
            preserveMicroGaps = preserveMicroGaps,
            removePaperShadow = removePaperShadow,
            enableHalftone = enableHalftone
        ) { y, rowBits, _ ->
            val packedRow = ByteArray(bytesPerRow)
            for (byteIdx in 0 until bytesPerRow) {
                var byteVal = 0
                for (bit in 0 until 8) {
                    val px = (byteIdx * 8) + bit
                    // Padding pixels past the source width always stay 0 (white).
                    val binary = if (px < widthPx && rowBits[px]) 1 else 0
                    if (binary == 1) {
                        // Pixel 0 of each byte lands in bit 7, so the leftmost pixel is the most
                        // significant bit.
                        byteVal = byteVal or (1 shl (7 - bit))
                        totalBlackCount++
                    }
                }
                packedRow[byteIdx] = byteVal.toByte()
            }
            rawRows.add(packedRow)

            // Reports progress only on rows that are multiples of 128, as (y+1)*100/height. With
            // height 6752, row 0 reports 0 and row 128 reports 129*100/6752 = 1.
            if (onRowProgress != null && (y and 0b1111111) == 0) {
                onRowProgress(((y + 1) * 100) / heightPx)
            }
        }

        // Always finishes with 100, even for an empty bitmap, where no rows were processed.
        onRowProgress?.invoke(100)

        // The floor of 1 keeps the division defined when the height is 0.
        val totalPixels = max(1L, paddedWidthPx.toLong() * heightPx.toLong())
        return Packed1BitPage(
            widthPx = paddedWidthPx,
            heightPx = heightPx,
            bytesPerRow = bytesPerRow,
            rawRows = rawRows,
            blackPixelRatio = totalBlackCount.toFloat() / totalPixels.toFloat()
        )
    }

    /**
     * Shows each pixel at its rowGray level, not as the 1-bit dots. Solid black and white stay
     * pure, and halftoned pixels appear as their mid-gray value.
     */
    fun render1BitPreviewBitmap(
        source: Bitmap,
        threshold: Int = DEFAULT_PC_MATCH_THRESHOLD,
        preserveMicroGaps: Boolean = false,
        removePaperShadow: Boolean = false,
        enableHalftone: Boolean = true
    ): Bitmap {
        val width = source.width
        val height = source.height
        val clampedThreshold = threshold.coerceIn(70, 235)
        
        val previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val rowColors = IntArray(width)
        
        processBitmapRows(
            bitmap = source,
            clampedThreshold = clampedThreshold,
            preserveMicroGaps = preserveMicroGaps,
            removePaperShadow = removePaperShadow,
            enableHalftone = enableHalftone
        ) { y, _, rowGray ->
            for (x in 0 until width) {
                // A gray level strictly between 0 and 255 becomes an opaque gray with equal R, G
                // and B.
                val g = rowGray[x]
                rowColors[x] = when {
                    g <= 0 -> Color.BLACK
                    g >= 255 -> Color.WHITE
                    else -> Color.rgb(g, g, g)
                }
            }
            // Writes the whole row at once; rowColors can be reused because setPixels copies it
            // into the bitmap.
            previewBitmap.setPixels(rowColors, 0, width, 0, y, width, 1)
        }
        
        return previewBitmap
    }

    /**
     * Streams the bitmap row by row, computing each stage only as far ahead as the current row
     * needs. It then calls onRowReady with y, a black/white decision per pixel, and a preview gray
     * per pixel. Both arrays are overwritten for the next row, so the callback must copy whatever
     * it keeps.
     */
    private fun processBitmapRows(
        bitmap: Bitmap,
        clampedThreshold: Int,
        preserveMicroGaps: Boolean,
        removePaperShadow: Boolean,
        enableHalftone: Boolean,
        onRowReady: (y: Int, rowBits: BooleanArray, rowGray: IntArray) -> Unit
    ) {
        val width = bitmap.width
        val height = bitmap.height
        // An empty bitmap produces no callbacks at all.
        if (width <= 0 || height <= 0) return

        // Neighbour distances used for stroke detection grow with the page width.
        val wmSpan1: Int
        val wmSpan2: Int
        val wmSpan3: Int
        // Page widths of 2400 or more use spans 3/4/5, widths of 1200 to 2399 use 2/3/4, and
        // narrower pages use 1/2/3.
        if (width >= 2400) {
            wmSpan1 = 3; wmSpan2 = 4; wmSpan3 = 5
        } else if (width >= 1200) {
            wmSpan1 = 2; wmSpan2 = 3; wmSpan3 = 4
        } else {
            wmSpan1 = 1; wmSpan2 = 2; wmSpan3 = 3
        }

        // Ring buffers of row data, filled lazily as rows are needed:
        // rawLumaRing and chromaRing hold luma and chroma per source row.
        // ridgeSmoothRing holds luma with thin strokes darkened.
        // hSmoothSmoothRing holds the horizontal 5-tap smoothing of the ridge rows.
        // vSmoothSmoothRing holds the vertical 5-tap smoothing, capped by the ridge row.
        val rawMask = 15
        // Ring indices are taken with a mask, so the sizes must be powers of two. At span 5, while
        // row y is decided, raw rows are cached up to y+9 and read back to y-1. Smoothed rows are
        // read from y-2 up to y+4. Both windows fit inside 16 and 8 slots, so no live row is
        // overwritten.
        val rawLumaRing = Array(16) { IntArray(width) { 255 } }
        val chromaRing = Array(16) { IntArray(width) }
        val smoothSize = 8
        val smoothMask = smoothSize - 1
        val ridgeSmoothRing = Array(smoothSize) { IntArray(width) { 255 } }
        val hSmoothSmoothRing = Array(smoothSize) { IntArray(width) { 255 } }
        val vSmoothSmoothRing = Array(smoothSize) { IntArray(width) { 255 } }
        val rowPixels = IntArray(width)
        val effectiveRowBuffer = IntArray(width)
        val rowBits = BooleanArray(width)
        val rowGray = IntArray(width)

        // -1 means no row of that stage has been computed yet. Each counter holds the highest row
        // filled so far, and rows are filled strictly in order.
        var maxRawCached = -1
        var maxHSmoothCached = -1
        var maxVSmoothCached = -1

        // Extracts every missing row up to the target. A target past the last row is clamped to
        // height-1.
        val ensureRawRow = { targetY: Int ->
            val clampedTarget = targetY.coerceIn(0, height - 1)
            while (maxRawCached < clampedTarget) {
                val curY = maxRawCached + 1
                val idx = curY and rawMask
                extractRawAndChromaRow(bitmap, curY, width, rowPixels, rawLumaRing[idx], chromaRing[idx])
                maxRawCached = curY
            }
        }

        val ensureHSmoothRow = { targetY: Int ->
            val clampedTarget = targetY.coerceIn(0, height - 1)
            while (maxHSmoothCached < clampedTarget) {
                val curY = maxHSmoothCached + 1
                // The stroke test reads raw rows up to wmSpan3 below the current row, so those
                // rows must be extracted first.
                ensureRawRow(curY + wmSpan3)

                val currRawArr = rawLumaRing[curY and rawMask]
                val currChromaArr = chromaRing[curY and rawMask]
                
                // Vertical neighbours at the three distances
                val u1Arr = rawLumaRing[(curY - wmSpan1).coerceIn(0, height - 1) and rawMask]
                // Row indices are clamped to the page, so on the first row every upward neighbour
                // is the row itself. Each min(up, down) pair then cannot exceed the pixel, and
                // vertical contrast never counts as positive. The same happens at the left and
                // right edges.
                val d1Arr = rawLumaRing[(curY + wmSpan1).coerceIn(0, height - 1) and rawMask]
                val u2Arr = rawLumaRing[(curY - wmSpan2).coerceIn(0, height - 1) and rawMask]
                val d2Arr = rawLumaRing[(curY + wmSpan2).coerceIn(0, height - 1) and rawMask]
                val u3Arr = rawLumaRing[(curY - wmSpan3).coerceIn(0, height - 1) and rawMask]
                val d3Arr = rawLumaRing[(curY + wmSpan3).coerceIn(0, height - 1) and rawMask]

                val ridgeCurrArr = ridgeSmoothRing[curY and smoothMask]
                val hSmoothCurrArr = hSmoothSmoothRing[curY and smoothMask]

                for (x in 0 until width) {
                    val rawStr = currRawArr[x]
                    val chromStr = currChromaArr[x]

                    // Colored pixels are kept as they are
                    if (chromStr > 24) {
                        ridgeCurrArr[x] = rawStr
                    } else {
                        val xLeft1 = (x - wmSpan1).coerceAtLeast(0)
                        val xRight1 = (x + wmSpan1).coerceAtMost(width - 1)
                        val xLeft2 = (x - wmSpan2).coerceAtLeast(0)
                        val xRight2 = (x + wmSpan2).coerceAtMost(width - 1)
                        val xLeft3 = (x - wmSpan3).coerceAtLeast(0)
                        val xRight3 = (x + wmSpan3).coerceAtMost(width - 1)

                        // Background brightness estimated from symmetric neighbour pairs in each direction
                        val bgV = maxOf(
                            minOf(u1Arr[x], d1Arr[x]),
                            maxOf(minOf(u2Arr[x], d2Arr[x]), minOf(u3Arr[x], d3Arr[x]))
                        )
                        // A pair counts as background only if both sides are bright. Taking the
                        // max over the three spans lets a stroke up to roughly 2*wmSpan3 wide
                        // still find bright paper on both sides.
                        val bgH = maxOf(
                            minOf(currRawArr[xLeft1], currRawArr[xRight1]),
                            maxOf(minOf(currRawArr[xLeft2], currRawArr[xRight2]), minOf(currRawArr[xLeft3], currRawArr[xRight3]))
                        )
                        // Example: a pixel of 150 with 250 above and below at span 1 gives bgV =
                        // 250 and vDiff = 100.
                        val vDiff = bgV - rawStr
                        val hDiff = bgH - rawStr
                        val localMin = minOf(
                            rawStr,
                            minOf(minOf(currRawArr[xLeft3], currRawArr[xRight3]), minOf(u3Arr[x], d3Arr[x]))
                        )

                        // A pixel counts on paper only when the background is at least 220 and
                        // something dark (≤182) lies within span 3. Example: a raw value of 190
                        // with every neighbour at 230 has localMin 190, so it fails both tests and
                        // stays 190.
                        val isThinStrokeOnPaper = rawStr < 204 && localMin <= 182 &&
                            ((vDiff >= 20 && bgV >= 220) || (hDiff >= 20 && bgH >= 220))
                        val isThinStrokeInWatermark = rawStr < 176 && (vDiff >= 20 || hDiff >= 20)

                        if (isThinStrokeOnPaper || isThinStrokeInWatermark) {
                            // Darken the stroke by twice its contrast against the background, floored at 40
                            val pull = maxOf(vDiff, hDiff) * 2
                            // Continuing the 150/250 example: pull = 200, and 150 - 200 = -50 is
                            // raised to the floor of 40.
                            ridgeCurrArr[x] = (rawStr - pull).coerceAtLeast(40)
                        } else {
                            ridgeCurrArr[x] = rawStr
                        }
                    }
                }
                // Horizontal 1-4-6-4-1 kernel whose weights sum to 16. Clamped indices repeat the
                // edge pixel at the borders.
                for (x in 0 until width) {
                    val vXL2 = (x - 2).coerceAtLeast(0)
                    val vXL1 = (x - 1).coerceAtLeast(0)
                    val vXR1 = (x + 1).coerceAtMost(width - 1)
                    val vXR2 = (x + 2).coerceAtMost(width - 1)
                    val sum = ridgeCurrArr[vXL2] + (ridgeCurrArr[vXL1] shl 2) + (ridgeCurrArr[x] * 6) +
                              (ridgeCurrArr[vXR1] shl 2) + ridgeCurrArr[vXR2]
                    // Adding 8 before the shift by 4 rounds to nearest, so a flat row of 200 stays
                    // 200.
                    hSmoothCurrArr[x] = (sum + 8) shr 4
                }

                maxHSmoothCached = curY
            }
        }

        val ensureVSmoothRow = { targetY: Int ->
            val clampedTarget = targetY.coerceIn(0, height - 1)
            while (maxVSmoothCached < clampedTarget) {
                val curY = maxVSmoothCached + 1
                // The vertical pass reads smoothed rows up to two below the current row.
                ensureHSmoothRow(curY + 2)

                val u2Arr = hSmoothSmoothRing[(curY - 2).coerceIn(0, height - 1) and smoothMask]
                val u1Arr = hSmoothSmoothRing[(curY - 1).coerceIn(0, height - 1) and smoothMask]
                val mArr = hSmoothSmoothRing[(curY).coerceIn(0, height - 1) and smoothMask]
                val d1Arr = hSmoothSmoothRing[(curY + 1).coerceIn(0, height - 1) and smoothMask]
                val d2Arr = hSmoothSmoothRing[(curY + 2).coerceIn(0, height - 1) and smoothMask]

                val rawCurrArr = ridgeSmoothRing[curY and smoothMask]
                val vSmoothCurrArr = vSmoothSmoothRing[curY and smoothMask]

                for (x in 0 until width) {
                    // Vertical pass of a 5x5 Gaussian blur; taking the minimum with the ridge row
                    // keeps dark strokes from being lightened by the blur.
                    val sum = u2Arr[x] + (u1Arr[x] shl 2) + (mArr[x] * 6) + (d1Arr[x] shl 2) + d2Arr[x]
                    val gaussianVal = (sum + 8) shr 4
                    // Example: a 40 ridge pixel with 255 on both sides blurs to
                    // (255+1020+240+1020+255+8)>>4 = 174 in every row. The minimum with the ridge
                    // row keeps it at 40, while its neighbours can still be darkened by the blur.
                    vSmoothCurrArr[x] = minOf(gaussianVal, rawCurrArr[x])
                }

                maxVSmoothCached = curY
            }
        }

        for (y in 0 until height) {
            // The neighbourhood below reads smoothed rows down to y+2, which pulls every earlier
            // stage forward.
            ensureVSmoothRow(y + 2)

            val u1 = vSmoothSmoothRing[(y - 1).coerceIn(0, height - 1) and smoothMask]
            val c = vSmoothSmoothRing[y and smoothMask]
            val d1 = vSmoothSmoothRing[(y + 1).coerceIn(0, height - 1) and smoothMask]
            val u2 = vSmoothSmoothRing[(y - 2).coerceIn(0, height - 1) and smoothMask]
            val d2 = vSmoothSmoothRing[(y + 2).coerceIn(0, height - 1) and smoothMask]
            val mArr = rawLumaRing[y and rawMask]
            val cmArr = chromaRing[y and rawMask]

            // The micro-gap filter needs at least one interior column. Its output goes into a
            // separate buffer, so the cached smoothed row stays unchanged for later rows.
            val activeBuffer = if (preserveMicroGaps && width > 4) {
                applyPeakValleySlopeFilter(
                    prevRow = u1,
                    currRow = c,
                    nextRow = d1,
                    outRow = effectiveRowBuffer,
                    width = width,
                    threshold = clampedThreshold
                )
                effectiveRowBuffer
            } else {
                c
            }

            for (x in 0 until width) {
                val g = activeBuffer[x]
                val p = mArr[x]
                val cm = cmArr[x]

                val xL2 = (x - 2).coerceAtLeast(0)
                val xR2 = (x + 2).coerceAtMost(width - 1)
                // Minimum and maximum over a cross: the pixel itself, the pixels two columns left
                // and right, and the rows directly above and below.
                val innerMin = minOf(activeBuffer[xL2], activeBuffer[xR2])
                val outerMinVert = minOf(u1[x], d1[x])
                val immNmin = minOf(g, innerMin, outerMinVert)

                val innerMax = maxOf(activeBuffer[xL2], activeBuffer[xR2])
                val outerMaxVert = maxOf(u1[x], d1[x])
                val immNmax = maxOf(g, innerMax, outerMaxVert)

                // Matches a nearly neutral, bright source pixel whose smoothed surroundings
                // contain both dark (<95) and white (≥240) values. It is not halftoned; it prints
                // white unless case 1 has already made it black.
                val isAntiAliasBlack = cm <= 22 && p >= 182 && immNmin < 95 && immNmax >= 240
                // Colored pixels with source luma of at least 50 skip the black threshold. A
                // colored pixel darker than 50 can still print solid black.
                val isColorGrayPath = cm >= 20 && p >= 50

                when {
                    // 1. Effective luma below the threshold and not a colored pixel -> black
                    g < clampedThreshold && !isColorGrayPath -> {
                        rowBits[x] = true
                        rowGray[x] = 0
                    }

                    // 2. Source pixel is paper white -> white
                    p >= 242 -> {
                        // This test uses the raw source luma, not the smoothed value, so a white
                        // source pixel reaches here only when its smoothed value was not below the
                        // threshold.
                        rowBits[x] = false
                        rowGray[x] = 255
                    }

                    // 3. Paper shadow removal: only colored pixels are halftoned
                    removePaperShadow -> {
                        // With shadow removal, neutral gray pixels (chroma below 20) and
                        // anti-alias pixels print white, and only colored pixels are halftoned.
                        if (cm < 20 || isAntiAliasBlack) {
                            rowBits[x] = false
                            rowGray[x] = 255
                        } else {
                            // Lower the gray by a tenth of the chroma
                            val debias = cm / 10
                            // Example: p = 150 and chroma 60 give debias 6 and a gray of 144.
                            val gray6 = (p - debias).coerceIn(60, 234)
                            rowGray[x] = gray6
                            
                            // Linear halftone ramp over the gray range 60..244
                            val ditherStart = 60
                            val ditherEnd = 244
                            val darknessRange = (ditherEnd - gray6)
                            // With gray6 clamped to 60..234, baseWeight ranges from 2 to 44. A
                            // gray of 144 gives 100*44/184 = 23.
                            val baseWeight = darknessRange * 44 / (ditherEnd - ditherStart)

                            val rule = LASER_HALFTONE_8X8[y and 7][x and 7]
                            // With a weight of 23, the pixel prints black wherever its table entry
                            // is below 23.
                            rowBits[x] = baseWeight > rule
                        }
                    }

                    // 4. Halftoned grayscale output
                    enableHalftone && !isAntiAliasBlack -> {
                        // This matches the colored ramp above, except that the gray cap is 238, so
                        // baseWeight ranges from 1 to 44.
                        if (cm >= 20) {
                            // Lower the gray by a tenth of the chroma
                            val debias = cm / 10
                            val gray7 = (p - debias).coerceIn(60, 238)
                            rowGray[x] = gray7
                            
                            // Linear halftone ramp over the gray range 60..244
                            val ditherStart = 60
                            val ditherEnd = 244
                            val darknessRange = (ditherEnd - gray7)
                            val baseWeight = darknessRange * 44 / (ditherEnd - ditherStart)

                            val rule = LASER_HALFTONE_8X8[y and 7][x and 7]
                            rowBits[x] = baseWeight > rule
                        } else {
                            // The preview gray stored here is the clamped source luma, not the
                            // halftone weight.
                            val gray8 = p.coerceIn(110, 245)
                            rowGray[x] = gray8
                            
                            // Quadratic halftone ramp over the span between the threshold and paper white
                            val halftoneSpan = maxOf(24, 242 - clampedThreshold)
                            val depth = (242 - p).coerceIn(0, halftoneSpan)
                            // Example with threshold 146: the span is 96, and p = 194 gives depth
                            // 48. That yields 48*18/96 = 9 plus 48*48*12/9216 = 3, for a weight of
                            // 12. The weight peaks at 30 when depth reaches the span.
                            val baseWeight = (depth * 18 / halftoneSpan) + (depth * depth * 12 / (halftoneSpan * halftoneSpan))

                            val rule = LASER_HALFTONE_8X8[y and 7][x and 7]
                            rowBits[x] = baseWeight > rule
                        }
                    }

                    else -> {
                        // Reached when halftoning is off, or for an anti-alias pixel that did not
                        // fall below the threshold.
                        rowBits[x] = false
                        rowGray[x] = 255
                    }
                }
            }

            // rowBits and rowGray are shared across rows; see the note on processBitmapRows.
            onRowReady(y, rowBits, rowGray)
        }
    }

    /**
     * Reads one row and writes luma (0..255, transparency blended toward white) and chroma (max
     * minus min of R, G, B) for each pixel.
     */
    private fun extractRawAndChromaRow(
        bitmap: Bitmap,
        y: Int,
        width: Int,
        rowPixels: IntArray,
        lumaOut: IntArray,
        chromaOut: IntArray
    ) {
        // rowPixels must hold at least width entries. It is a scratch buffer reused for every row.
        bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1)
        for (x in 0 until width) {
            val p = rowPixels[x]
            val alpha = (p ushr 24) and 0xFF
            if (alpha < 32) {
                // Nearly transparent pixel -> treat as paper white
                lumaOut[x] = 255
                chromaOut[x] = 0
            } else {
                val r = (p ushr 16) and 0xFF
                val g = (p ushr 8) and 0xFF
                val b = p and 0xFF
                // The weights sum to 256, so shifting right by 8 keeps luma within 0..255.
                val rawLuma = (77 * r + 150 * g + 29 * b) shr 8
                // Partial alpha is blended over white. For example, black at alpha 128 gives (0 +
                // 127*255)/255 = 127.
                lumaOut[x] = if (alpha == 255) {
                    rawLuma
                } else {
                    (rawLuma * alpha + (255 - alpha) * 255) / 255
                }

                val maxRGB = maxOf(r, g, b)
                val minRGB = minOf(r, g, b)
                // Example: (200, 100, 50) has a chroma of 150, while any pure gray has a chroma of
                // 0.
                chromaOut[x] = maxRGB - minRGB
            }
        }
    }

    /**
     * Applies an adaptive sloped filter and high-boost sharpening row-by-row across a 5x3 neighborhood
     * to preserve thin lines, restore anti-aliased edges, and keep white micro-gaps between strokes open.
     */
    internal fun applyPeakValleySlopeFilter(
        prevRow: IntArray,
        currRow: IntArray,
        nextRow: IntArray,
        outRow: IntArray,
        width: Int,
        threshold: Int
    ) {
        // The first and last columns are copied unchanged. The caller only invokes this when width
        // > 4, and the three input rows must each hold width entries.
        outRow[0] = currRow[0]
        outRow[width - 1] = currRow[width - 1]
        for (x in 1 until width - 1) {
            val centerVal = currRow[x]

            // Only mid-tones from 19 to 241 are processed. The four steps are tried in order, and
            // the first match sets the output.
            if (centerVal < 242 && centerVal > 18) {
                val left = currRow[x - 1]
                val right = currRow[x + 1]
                val up = prevRow[x]
                val down = nextRow[x]

                // 1. Isolate thin vertical or horizontal white micro-gaps between dark strokes
                val isWhiteGapHorizontally = centerVal > left + 12 && centerVal > right + 12 && maxOf(left, right) < 145
                val isWhiteGapVertically = centerVal > up + 12 && centerVal > down + 12 && maxOf(up, down) < 145

                // Example: left 100, right 110 and center 130 make the center more than 12 above
                // both sides, with both sides below 145, so it is forced to 255.
                if (centerVal >= 85 && (isWhiteGapHorizontally || isWhiteGapVertically)) {
                    outRow[x] = 255
                    continue
                }

                // 2. Sweep a 5x3 local window to detect structural features such as corners and junctions
                var lMin5 = centerVal
                var lMax5 = centerVal
                for (nx in (x - 2).coerceAtLeast(0)..(x + 2).coerceAtMost(width - 1)) {
                    val uv = prevRow[nx]
                    val cv = currRow[nx]
                    val dv = nextRow[nx]
                    if (uv < lMin5) lMin5 = uv
                    if (cv < lMin5) lMin5 = cv
                    if (dv < lMin5) lMin5 = dv
                    if (uv > lMax5) lMax5 = uv
                    if (cv > lMax5) lMax5 = cv
                    if (dv > lMax5) lMax5 = dv
                }

                val isStructuralFeature = lMin5 in 32..175 && (lMax5 - lMin5) >= 45
                if (isStructuralFeature) {
                    // Rescale the pixel relative to the local minimum to restore the edge slope
                    val range5 = (255 - lMin5).coerceAtLeast(1)
                    // Example: a window minimum of 50, a maximum of 200 and a center of 120 give
                    // range5 = 205, so the result is 70*215/205 = 73. Because the center is below
                    // 242, the result stays below 215.
                    val restored = ((centerVal - lMin5) * 215) / range5
                    outRow[x] = restored.coerceIn(0, 255)
                    continue
                }

                // 3. Stroke valley filler (picket fence prevention)
                // Detects vertical and horizontal line valleys to print them as continuous core lines.
                val vertMax = maxOf(up, down)
                val horizMax = maxOf(left, right)
                // Example: up 200, down 210 and center 150 qualify as a vertical valley, since 150
                // is below both and vertMax exceeds it by 60.
                val isVertValley = centerVal <= up && centerVal <= down && vertMax - centerVal >= 18 && minOf(up, down) >= centerVal - 4
                val isHorizValley = centerVal <= left && centerVal <= right && horizMax - centerVal >= 18 && minOf(left, right) >= centerVal - 4
                
                // Don't fill valleys right next to solid black areas
                val minCentarity = minOf(left, right, up, down)
                // A pixel next to a neighbour of 35 or darker is not filled if it is at least
                // threshold+8.
                val isAdjacentToStrongBlack = minCentarity <= 35 && centerVal >= threshold + 8

                if (centerVal <= 205 && !isAdjacentToStrongBlack && (isVertValley || isHorizValley)) {
                    // Continuous line fill, capped below the threshold
                    val lineLum = minOf(centerVal, threshold - 25).coerceAtLeast(0)
                    // With threshold 146, the 150 valley becomes min(150, 121) = 121. That is
                    // below 146, so it prints black.
                    outRow[x] = lineLum
                    continue
                }

                // 4. High-boost sharpening for everything else
                val neighborAverage = (left + right + up + down) shr 2
                // Example: a center of 150 with a neighbour average of 120 becomes 150 + 30*2/3 =
                // 170.
                val boosted = centerVal + ((centerVal - neighborAverage) * 2) / 3
                outRow[x] = boosted.coerceIn(0, 255)
            } else {
                // Near-white or near-black pixel, keep it untouched
                outRow[x] = centerVal
            }
        }
    }

    // PackBits run-length compression of a single row.
    fun compressPackBits(row: ByteArray): ByteArray {
        // An empty row encodes to an empty array.
        if (row.isEmpty()) return ByteArray(0)
        val out = ByteArrayOutputStream(row.size)

        var srcIdx = 0
        val srcSize = row.size
        // Example: the row 00 00 00 00 05 06 encodes as FD 00 (a run of four zeros) followed by 01
        // 05 06 (two literal bytes).
        while (srcIdx < srcSize) {
            var runLen = 1
            val byteVal = row[srcIdx]
            // Runs are capped at 128 bytes, the most one control byte can describe.
            while (srcIdx + runLen < srcSize && runLen < 128 && row[srcIdx + runLen] == byteVal) {
                runLen++
            }

            if (runLen >= 3) {
                // The control byte 1-runLen runs from -2 to -127. write(int) keeps the low 8 bits,
                // so a run of 4 emits 0xFD.
                out.write(-(runLen - 1))
                out.write(byteVal.toInt() and 0xFF)
                srcIdx += runLen
            } else {
                val literalStart = srcIdx
                var literalLen = 0
                // Collects bytes until a run of 3 or more starts, the row ends, or 128 bytes are
                // gathered. Runs of length 2 are kept as literals. The first byte always
                // qualifies, so literalLen is at least 1.
                while (srcIdx < srcSize && literalLen < 128) {
                    var nextRunLen = 1
                    val nextByte = row[srcIdx]
                    while (srcIdx + nextRunLen < srcSize && nextRunLen < 128 && row[srcIdx + nextRunLen] == nextByte) {
                        nextRunLen++
                    }
                    if (nextRunLen >= 3) {
                        // srcIdx is left at the start of the run, so the next outer iteration
                        // encodes that run.
                        break
                    } else {
                        srcIdx++
                        literalLen++
                    }
                }
                // A control byte of 0..127 means that literalLen (1..128) raw bytes follow.
                out.write(literalLen - 1)
                out.write(row, literalStart, literalLen)
            }
        }

        return out.toByteArray()
    }
}
