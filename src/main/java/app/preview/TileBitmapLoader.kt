/*
 * Loads the bitmap for one tile into the dialog's CropView, reusing a small shared cache keyed by
 * tile index and rotation. On a cache miss it shows the loading view, calls the decoder and
 * inserts the result, trimming the cache to three entries. It then takes the tile's boxes from the
 * shared boxes array or, when forceReload is set or none are stored, computes them with
 * PageRenderJob on Dispatchers.Default and writes them back. Finally it hands bitmap, shader,
 * label offset and boxes to the CropView and calls PageUtils.refreshDialogState to update the
 * dialog controls.
 */
package app.preview

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.widget.TextView
import app.convert.NormalizedCropRect
import app.convert.PageContentBounds
import app.render.PageUtils
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

class TileBitmapLoader(
    private val rotations: IntArray,
    private val tileIndex: Int,
    private val bitmapCache: LinkedHashMap<String, Bitmap>,
    private val loadingView: TextView,
    private val decoder: PageRenderFunction,
    private val dialog: Dialog,
    private val forceReload: Boolean,
    private val boxes: Array<List<NormalizedCropRect>?>,
    private val boxView: CropView,
    private val indexHolder: Ref.IntRef,
    private val rectangles: Array<PageContentBounds>,
    private val counterHolder: Ref.IntRef,
    private val gridSize: Int,
    private val countHolder: Ref.IntRef,
    private val statusText: TextView,
    private val context: Context,
    private val label: TextView,
    private val button: MaterialButton,
    private val busyFlag: Ref.BooleanRef,
    private val buttonA: MaterialButton,
    private val buttonB: MaterialButton,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Lets the loader be passed straight to a coroutine builder as a suspend block; the scope
     * argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()
    suspend fun run() {
        val rotation = rotations[tileIndex]
        val bitmapHolder = Ref.ObjectRef<Bitmap?>()
        bitmapHolder.element = bitmapCache[PageUtils.cacheKey(tileIndex, rotation)]
        val cachedBitmap = bitmapHolder.element
        // A recycled bitmap still in the cache counts as a miss, and its entry is overwritten by
        // the new decode.
        if (cachedBitmap == null || cachedBitmap.isRecycled) {
            loadingView.visibility = View.VISIBLE
            // Cancellation is rethrown so the coroutine stops; any other decode failure gives
            // null, which makes the method return at the check below once the loading view is
            // hidden.
            bitmapHolder.element = try {
                decoder(tileIndex, rotation, 1680)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            loadingView.visibility = View.GONE
            bitmapHolder.element?.also { loadedBitmap ->
                bitmapCache[PageUtils.cacheKey(tileIndex, rotation)] = loadedBitmap
                // Keep at most three bitmaps, never evicting the one of the selected tile
                while (bitmapCache.size > 3) {
                    // The kept key is worked out again on each pass from the shared indexHolder,
                    // which need not equal tileIndex. firstOrNull takes the earliest other key in
                    // the map's iteration order, and break stops the loop if only the kept key is
                    // left.
                    val selected = indexHolder.element
                    val keepKey = PageUtils.cacheKey(selected, rotations[selected])
                    val victim = bitmapCache.keys.firstOrNull { key -> key != keepKey } ?: break
                    bitmapCache.remove(victim)
                }
            }
        }
        // Stops when decoding failed or the dialog was closed while waiting, so no view is touched
        // after dismissal.
        if (bitmapHolder.element == null || !dialog.isShowing) return
        val tileBoxes = boxes[tileIndex]
        // Stored boxes are reused as they are unless forceReload is set; freshly computed ones
        // replace the array entry.
        val list = if (forceReload || tileBoxes == null) {
            withContext(
                Dispatchers.Default
            ) {
                PageRenderJob(
                    rectangles,
                    tileIndex,
                    bitmapHolder,
                    counterHolder,
                    gridSize,
                    boxes,
                    forceReload,
                    countHolder,
                    null
                ).invokeSuspend(Unit) as List<NormalizedCropRect>
            }.also { tileBoxes2 ->
                boxes[tileIndex] = tileBoxes2
            }
        } else {
            tileBoxes
        }
        val graphicsBitmap = bitmapHolder.element!!
        // labelBase is the 1-based number of this tile's first box, found by adding the box counts
        // of every earlier tile. Tiles with no stored boxes count as countHolder.element. For
        // example, for tile 2 with tile 0 holding 3 boxes, tile 1 unset and countHolder at 2,
        // labelBase is 1+3+2 = 6.
        var labelBase = 1
        for (i in 0 until tileIndex.coerceIn(0, gridSize)) {
            labelBase += boxes[i]?.size ?: countHolder.element
        }
        // A recycled or zero-sized bitmap is not given to the view, but the dialog state is still
        // refreshed below.
        if (!graphicsBitmap.isRecycled && graphicsBitmap.width > 0 && graphicsBitmap.height > 0) {
            boxView.bitmap = graphicsBitmap
            // One CLAMP shader is shared by the view and its magnifier paint, so both sample the
            // same bitmap.
            val shader = BitmapShader(graphicsBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            boxView.shader = shader
            boxView.magnifierFillPaint.shader = shader
            boxView.labelBase = labelBase
            boxView.boxes.clear()
            for (box in list) {
                boxView.boxes.add(RectF(box.left, box.top, box.right, box.bottom))
            }
            // Selection and drag mode are reset because the box list was just replaced.
            boxView.selectedIndex = 0
            boxView.dragMode = DragMode.NONE
            boxView.fitToView()
        }
        PageUtils.refreshDialogState(
            statusText,
            context,
            indexHolder,
            gridSize,
            label,
            button,
            busyFlag,
            buttonA,
            buttonB,
            boxes,
            countHolder
        )
    }
}
