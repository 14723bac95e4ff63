/*
 * Builds the final ManualPageSplitConfig list, one entry per tile in index order, for the split
 * dialog. Tiles that already hold boxes are taken as they are. Other tiles get a bitmap from the
 * shared cache or a fresh decode, and PageThumbnailJob runs on them on Dispatchers.Default,
 * receiving the selected tile's boxes as well. Once every tile is done and the progress dialog is
 * still showing, the dialog is dismissed and the list goes to resultCallback. Any failure other
 * than cancellation clears the busy flag, re-enables the confirm button and refreshes the dialog
 * controls so the user can try again.
 */
package app.preview

import android.app.Dialog
import android.graphics.Bitmap
import android.widget.TextView
import app.convert.ManualPageSplitConfig
import app.convert.NormalizedCropRect
import app.convert.PageContentBounds
import app.render.PageUtils
import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class TileLoadingJob(
    private val tileCount: Int,
    private val selectedIndex: Ref.IntRef,
    private val tileBoxes: Array<List<NormalizedCropRect>?>,
    private val tileRotations: IntArray,
    private val bitmapCache: LinkedHashMap<String, Bitmap>,
    private val bitmapDecoder: PageRenderFunction,
    private val progressDialog: Dialog,
    private val resultCallback: (List<ManualPageSplitConfig>) -> Unit,
    private val busyFlag: Ref.BooleanRef,
    private val confirmButton: MaterialButton,
    private val boxArray: Array<PageContentBounds>,
    private val counter: Ref.IntRef,
    private val statusText: TextView,
    private val activity: MainActivity,
    private val indexHolder: Ref.IntRef,
    private val label: TextView,
    private val buttonA: MaterialButton,
    private val buttonB: MaterialButton
) : suspend (CoroutineScope) -> Unit {

    /** The form the split dialog's print button (StartPrintClickListener) launches, `new TileLoadingJob(…, null)`; the continuation slot of that form is not used. */
    constructor(
        tileCount: Int,
        selectedIndex: Ref.IntRef,
        tileBoxes: Array<List<NormalizedCropRect>?>,
        tileRotations: IntArray,
        bitmapCache: LinkedHashMap<String, Bitmap>,
        bitmapDecoder: PageRenderFunction,
        progressDialog: Dialog,
        resultCallback: (List<ManualPageSplitConfig>) -> Unit,
        busyFlag: Ref.BooleanRef,
        confirmButton: MaterialButton,
        boxArray: Array<PageContentBounds>,
        counter: Ref.IntRef,
        statusText: TextView,
        activity: MainActivity,
        indexHolder: Ref.IntRef,
        label: TextView,
        buttonA: MaterialButton,
        buttonB: MaterialButton,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(tileCount, selectedIndex, tileBoxes, tileRotations, bitmapCache, bitmapDecoder, progressDialog, resultCallback, busyFlag, confirmButton, boxArray, counter, statusText, activity, indexHolder, label, buttonA, buttonB)

    /**
     * Lets the job be passed straight to a coroutine builder as a suspend block; the scope
     * argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()
    suspend fun run() {
        try {
            val results = ArrayList<ManualPageSplitConfig>(tileCount)
            val selected = selectedIndex.element
            // A selection outside 0 until tileCount, such as -1, passes null to PageThumbnailJob
            // instead of indexing the array.
            val boxes = if (selected in 0 until tileCount) tileBoxes[selected] else null
            for (tileIndex in 0 until tileCount) {
                val tileRotation = tileRotations[tileIndex]
                val list2 = tileBoxes[tileIndex]
                // An empty list is treated like a missing one, so a tile whose boxes were all
                // removed is computed again.
                if (list2 != null && list2.isNotEmpty()) {
                    results.add(ManualPageSplitConfig(tileIndex, tileRotation, list2.toMutableList()))
                    continue
                }
                // A recycled cached bitmap counts as absent, which also marks the decoded bitmap
                // below for release.
                val cachedBitmap = bitmapCache[PageUtils.cacheKey(tileIndex, tileRotation)]
                    ?.takeUnless {
                        it.isRecycled
                    }
                // A freshly decoded bitmap is not put into the cache; it lives only for this
                // tile's job.
                val renderedBitmap = cachedBitmap ?: bitmapDecoder(tileIndex, tileRotation, 760)
                // The finally block runs even when the job throws or the coroutine is cancelled,
                // so a fresh bitmap is always recycled.
                val tileResult = try {
                    withContext(Dispatchers.Default) {
                        PageThumbnailJob(
                            boxArray,
                            tileIndex,
                            renderedBitmap,
                            boxes,
                            counter,
                            null
                        ).invokeSuspend(Unit) as List<NormalizedCropRect>
                    }
                } finally {
                    // Bitmaps taken from the cache stay alive; only freshly rendered ones are released here
                    if (cachedBitmap == null && !renderedBitmap.isRecycled) renderedBitmap.recycle()
                }
                results.add(ManualPageSplitConfig(tileIndex, tileRotation, tileResult))
            }
            // If the dialog was closed in the meantime, the results are dropped and the callback
            // never runs.
            if (!progressDialog.isShowing) return
            try {
                // Errors from dismiss are swallowed so the callback still receives the results.
                progressDialog.dismiss()
            } catch (ignored: Throwable) {
            }
            resultCallback(results)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler, so a cancelled job leaves the
            // busy flag and button as they are.
            throw e
        } catch (e: Throwable) {
            // The flag is cleared and the button re-enabled before refreshDialogState reads that
            // state to redraw the controls.
            busyFlag.element = false
            confirmButton.isEnabled = true
            PageUtils.refreshDialogState(statusText, activity, indexHolder, tileCount, label, buttonA, busyFlag, buttonB, confirmButton, tileBoxes, counter)
        }
    }
}
