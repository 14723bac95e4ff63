/*
 * Single deferred action for dialogs, image cleanup and print previews, chosen by the kind field.
 * Its densest branch turns ARGB pixels into a one-byte-per-pixel document image in two passes. The
 * first is a grayscale pass that darkens saturated colours. The second is an edge pass that reads
 * the grayscale buffer, darkens mid-grey pixels near light areas and maps every value through
 * DocumentEnhancer.gammaTable. On tall images each pass runs as row bands through
 * DocumentEnhancer.runAllAndWait, with a same-thread fallback.
 */
package app.activation;

import app.convert.PdfMeta;
import app.convert.ScanFilterMode;
import callbacks.SettingsSink;
import app.imaging.BitmapRenderer;
import app.imaging.ChunkFilterTask;
import app.imaging.DocumentEnhancer;
import app.imaging.PixelRowTask;
import app.imaging.RenderThread;
import app.preview.DuplexPlan;
import app.preview.BooleanChoiceListener;
import app.util.HashUtil;

import android.app.Activity;
import android.widget.Toast;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Runs one deferred action picked by kind. The kind fixes how receiver and argument are cast, and
 * a mismatched pair throws ClassCastException. Kind 0 takes an AlertDialog and an Activity, kind 1 a byte
 * array or null plus a BitmapRenderer, kind 2 a MainActivity and a DuplexPlan, and any other kind
 * a MainActivity and a PdfMeta.
 */
public final class DialogTask implements Function0 {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public DialogTask(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * Kind 1 returns the processed bytes, and every other kind returns Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AlertDialog pd = (AlertDialog) this.receiver;
                Activity activity = (Activity) this.argument;
                pd.dismiss();
                // Length 1 is Toast.LENGTH_LONG, and the activity is the toast's context once the
                // dialog is dismissed.
                Toast.makeText(activity, "💡 请先导入文档或图片，使用免费额度试打 1~2 页验证效果！", 1).show();
                return Unit.INSTANCE;
            case 1: {
                // Bytes that are already present are returned untouched; only a null receiver
                // makes this branch compute bytes from the renderer.
                byte[] bytes = (byte[]) this.receiver;
                if (bytes == null) {
                    BitmapRenderer renderer = (BitmapRenderer) this.argument;
                    // CLEAN_WATERMARK mode hands the whole job to processArgb with the renderer's
                    // extra data; every other mode takes the two-pass path below.
                    if (renderer.mode == ScanFilterMode.CLEAN_WATERMARK) {
                        bytes = DocumentEnhancer.INSTANCE.processArgb(renderer.pixels, renderer.width, renderer.height, renderer.data);
                    } else {
                        DocumentEnhancer enhancer = DocumentEnhancer.INSTANCE;
                        int w = renderer.width;
                        int h = renderer.height;
                        // One grayscale byte per source pixel, at the same y * w + x index as the
                        // ARGB array; either the banded or the inline pass fills every slot.
                        byte[] output = new byte[w * h];
                        int[] px = renderer.pixels;
                        // Large images are split into four row bands, unless we already run on a render thread
                        if (h >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
                            // Ceiling of h / 4 rows per band, with end clamped to h, so the bands
                            // cover every row: h = 1000 gives 0-250, 250-500, 500-750 and
                            // 750-1000, and h = 257 gives 65-row bands ending with 195-257.
                            int chunk = (h + 3) / 4;
                            ArrayList tasks = new ArrayList<>(4);
                            for (int i = 0; i < 4; i++) {
                                int start = i * chunk;
                                int end = Math.min(h, start + chunk);
                                // A band that would start at or past the last row is skipped, so
                                // no task gets an empty range.
                                if (start < end) {
                                    // Bands do not overlap, so the tasks write disjoint rows of
                                    // the shared output array.
                                    tasks.add(new PixelRowTask(start, end, w, px, output));
                                }
                            }
                            try {
                                // Blocks until the band tasks finish; if it throws, the fallback
                                // below rewrites every pixel, so partly written bands leave no
                                // trace.
                                DocumentEnhancer.runAllAndWait(enhancer, tasks);
                            } catch (CancellationException cancel) {
                                // Cancellation and out-of-memory propagate to the caller instead
                                // of triggering the single-thread redo.
                                throw cancel;
                            } catch (OutOfMemoryError oom) {
                                throw oom;
                            } catch (Throwable th) {
                                // Parallel run failed: redo the whole grayscale pass on this thread
                                for (int y = 0; y < h; y++) {
                                    int srcRow = y * w;
                                    for (int x = 0; x < w; x++) {
                                        int srcIdx = srcRow + x;
                                        int pixel = px[srcIdx];
                                        // Only the three colour bytes are read; the alpha byte
                                        // above them is ignored.
                                        int red = (pixel >>> 16) & 255;
                                        int grn = (pixel >>> 8) & 255;
                                        int blu = pixel & 255;
                                        // The weights 77 + 150 + 29 sum to 256, so shifting right
                                        // by 8 gives a weighted average in 0..255; white 0xFFFFFF
                                        // yields 65280 >>> 8 = 255.
                                        int lum = (((red * 77) + (grn * 150)) + (blu * 29)) >>> 8;
                                        int maxCh = Math.max(red, Math.max(grn, blu));
                                        int minCh = Math.min(red, Math.min(grn, blu));
                                        // The channel spread is 0 for any grey and 255 for pure
                                        // red, so it measures how colourful the pixel is.
                                        int colorful = maxCh - minCh;
                                        // Darken saturated, not-too-bright pixels towards their darkest channel
                                        if (colorful >= 42 && lum < 175) {
                                            // Each factor is passed to RangesKt.coerceIn with bounds 0 and
                                            // 1, and the product is scaled by 0.72. For example,
                                            // lum 110 with spread 100 gives 65/65 and 58/58, so
                                            // dark is 0.72 and the result is 0.72*minCh +
                                            // 0.28*110.
                                            float dark = RangesKt.coerceIn((175 - lum) / 65.0f, 0.0f, 1.0f) * RangesKt.coerceIn((colorful - 42) / 58.0f, 0.0f, 1.0f) * 0.72f;
                                            // Traced for pure red 0xFF0000: lum is 76 and the
                                            // spread is 255, so both factors clamp to 1 and dark
                                            // is 0.72. lum then becomes round(0.28 * 76) = 21,
                                            // which is near black.
                                            lum = MathKt.roundToInt(minCh * dark + ((1.0f - dark) * lum));
                                        }
                                        // The clamp keeps the value in 0..255 before the narrowing
                                        // cast; later reads need & 255 because Java bytes are
                                        // signed.
                                        output[srcIdx] = (byte) RangesKt.coerceIn(lum, 0, 255);
                                    }
                                }
                            }
                        } else {
                            // Same grayscale rule inline, used for images under 256 rows or when
                            // the caller already runs on a RenderThread.
                            for (int y = 0; y < h; y++) {
                                int srcRow2 = y * w;
                                for (int x = 0; x < w; x++) {
                                    int srcIdx2 = srcRow2 + x;
                                    int pixel2 = px[srcIdx2];
                                    int red2 = (pixel2 >>> 16) & 255;
                                    int grn2 = (pixel2 >>> 8) & 255;
                                    int blu2 = pixel2 & 255;
                                    int lum2 = (((red2 * 77) + (grn2 * 150)) + (blu2 * 29)) >>> 8;
                                    int maxCh2 = Math.max(red2, Math.max(grn2, blu2));
                                    int minCh2 = Math.min(red2, Math.min(grn2, blu2));
                                    int colorful2 = maxCh2 - minCh2;
                                    if (colorful2 >= 42 && lum2 < 175) {
                                        float dark2 = RangesKt.coerceIn((175 - lum2) / 65.0f, 0.0f, 1.0f) * RangesKt.coerceIn((colorful2 - 42) / 58.0f, 0.0f, 1.0f) * 0.72f;
                                        lum2 = MathKt.roundToInt(minCh2 * dark2 + ((1.0f - dark2) * lum2));
                                    }
                                    output[srcIdx2] = (byte) RangesKt.coerceIn(lum2, 0, 255);
                                }
                            }
                        }
                        // A separate destination means the edge pass reads neighbours only from
                        // the unmodified grayscale buffer; writing in place would let earlier
                        // adjustments change later pixels' tests.
                        byte[] outBytes = new byte[output.length];
                        // Every final value is looked up in this table by its gray level 0..255,
                        // including pixels the edge rule leaves alone.
                        int[] LUT = DocumentEnhancer.gammaTable;
                        // Same banding rule, cancellation handling and single-thread fallback as
                        // the grayscale pass.
                        if (h >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
                            int chunk2 = (h + 3) / 4;
                            ArrayList tasks2 = new ArrayList<>(4);
                            for (int i4 = 0; i4 < 4; i4++) {
                                int start2 = i4 * chunk2;
                                int end2 = Math.min(h, start2 + chunk2);
                                if (start2 < end2) {
                                    // Each task receives the full grayscale buffer and the image
                                    // height along with its row range, because the inline rule
                                    // also reads rows above and below the pixel.
                                    tasks2.add(new ChunkFilterTask(start2, end2, w, h, output, outBytes, 1));
                                }
                            }
                            try {
                                DocumentEnhancer.runAllAndWait(enhancer, tasks2);
                            } catch (CancellationException cancel2) {
                                throw cancel2;
                            } catch (OutOfMemoryError oom2) {
                                throw oom2;
                            } catch (Throwable th2) {
                                // Parallel run failed: redo the whole edge pass on this thread
                                for (int y = 0; y < h; y++) {
                                    int srcRow3 = y * w;
                                    int prevRow = HashUtil.rowStartBefore(y, 1, 0, w);
                                    // The row below is clamped to the last row, so on the bottom
                                    // row the downward neighbour is the pixel's own row.
                                    int nextRow = Math.min(h - 1, y + 1) * w;
                                    int prevRow3 = HashUtil.rowStartBefore(y, 3, 0, w);
                                    int nextRow3 = HashUtil.rowStartAfter(y, 3, h - 1, w);
                                    for (int x = 0; x < w; x++) {
                                        int srcIdx3 = srcRow3 + x;
                                        // & 255 undoes the signed byte, so a stored 200 reads back
                                        // as 200 rather than -56.
                                        int v = output[srcIdx3] & 255;
                                        // Mid-gray pixels next to near-white ones are pushed darker unless they are a local minimum
                                        if (48 <= v && v < 169) {
                                            int lastX = w - 1;
                                            int left3 = Math.max(0, x - 3);
                                            // Near-white test: a pixel three columns left or right
                                            // (clamped to the row), or in the rows returned by the
                                            // row helpers, reaching 232 marks v for adjustment;
                                            // otherwise v goes to the table unchanged.
                                            if ((output[srcRow3 + left3] & 255) >= 232 || (output[srcRow3 + Math.min(lastX, x + 3)] & 255) >= 232 || (output[x + prevRow3] & 255) >= 232 || (output[x + nextRow3] & 255) >= 232) {
                                                int left = output[HashUtil.indexBefore(x, 1, 0, srcRow3)] & 255;
                                                int right = output[HashUtil.indexAfter(x, 1, lastX, srcRow3)] & 255;
                                                int up = output[x + prevRow] & 255;
                                                int down = output[x + nextRow] & 255;
                                                // H and V are the darker of the two neighbours one
                                                // pixel away on each axis.
                                                int H = Math.min(left, right);
                                                int V = Math.min(up, down);
                                                int adjusted;
                                                // v is kept only when it is more than 8 above both H
                                                // and V and is either above 102 or beside a
                                                // neighbour darker than 40.
                                                if (v > H + 8 && v > V + 8 && (v > 102 || H < 40 || V < 40)) {
                                                    adjusted = v;
                                                } else {
                                                    // (v * 92) >>> 8 is about 0.36 v, capped at 48: v =
                                                    // 100 gives 35, while v = 150 gives 53 and is capped
                                                    // to 48.
                                                    adjusted = Math.min(48, (v * 92) >>> 8);
                                                }
                                                v = adjusted;
                                            }
                                        }
                                        outBytes[srcIdx3] = (byte) LUT[v];
                                    }
                                }
                            }
                        } else {
                            // Inline edge pass for short images or RenderThread callers, with the
                            // same rule as the fallback above.
                            for (int y2 = 0; y2 < h; y2++) {
                                int srcRow4 = y2 * w;
                                int prevRow2 = HashUtil.rowStartBefore(y2, 1, 0, w);
                                int nextRow2 = Math.min(h - 1, y2 + 1) * w;
                                int prevRow32 = HashUtil.rowStartBefore(y2, 3, 0, w);
                                int nextRow32 = HashUtil.rowStartAfter(y2, 3, h - 1, w);
                                for (int x2 = 0; x2 < w; x2++) {
                                    int srcIdx4 = srcRow4 + x2;
                                    int v2 = output[srcIdx4] & 255;
                                    if (48 <= v2 && v2 < 169) {
                                        int lastX2 = w - 1;
                                        int left32 = Math.max(0, x2 - 3);
                                        if ((output[srcRow4 + left32] & 255) >= 232 || (output[srcRow4 + Math.min(lastX2, x2 + 3)] & 255) >= 232 || (output[x2 + prevRow32] & 255) >= 232 || (output[x2 + nextRow32] & 255) >= 232) {
                                            int left2 = output[HashUtil.indexBefore(x2, 1, 0, srcRow4)] & 255;
                                            int right2 = output[HashUtil.indexAfter(x2, 1, lastX2, srcRow4)] & 255;
                                            int up2 = output[x2 + prevRow2] & 255;
                                            int down2 = output[x2 + nextRow2] & 255;
                                            int H2 = Math.min(left2, right2);
                                            int V2 = Math.min(up2, down2);
                                            int adjusted2;
                                            if (v2 > H2 + 8 && v2 > V2 + 8 && (v2 > 102 || H2 < 40 || V2 < 40)) {
                                                adjusted2 = v2;
                                            } else {
                                                adjusted2 = Math.min(48, (v2 * 92) >>> 8);
                                            }
                                            v2 = adjusted2;
                                        }
                                    }
                                    outBytes[srcIdx4] = (byte) LUT[v2];
                                }
                            }
                        }
                        // The gamma-mapped buffer becomes the returned result in place of the null
                        // receiver.
                        bytes = outBytes;
                    }
                }
                return bytes;
            }
            case 2: {
                boolean started = MainActivity.crashReportingStarted;
                DuplexPlan plan = (DuplexPlan) this.argument;
                MainActivity activity2 = (MainActivity) this.receiver;
                // The positive and neutral buttons forward to this sink through
                // BooleanChoiceListener kinds 0 and 1.
                SettingsSink callback = new SettingsSink(plan, 2, activity2);
                // Nothing is shown for a finishing or destroyed activity, and invoke still returns
                // Unit.
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    // Page indices are zero-based; the dialog shows page numbers
                    ArrayList odds = plan.oddPageIndices;
                    // The list is pre-sized from the source list, and each zero-based index gains
                    // 1, so indices 0, 2 and 4 read as 1, 3 and 5.
                    ArrayList oddNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(odds, 10));
                    for (Number number : (ArrayList<Number>) odds) {
                        oddNumbers.add(Integer.valueOf(number.intValue() + 1));
                    }
                    // Limit -1 joins every number without truncation, so the "..." marker never
                    // appears; 1, 3 and 5 become "1, 3, 5".
                    String oddPages = CollectionsKt.joinToString(oddNumbers, ", ", "", "", -1, "...", null);
                    // Even pages are read in the plan's reversed order, and the text keeps that
                    // order.
                    Iterable evenIndices = plan.evenPageIndicesReversed;
                    ArrayList evenNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(evenIndices, 10));
                    for (Number number : (Iterable<Number>) evenIndices) {
                        evenNumbers.add(Integer.valueOf(number.intValue() + 1));
                    }
                    String evens = CollectionsKt.joinToString(evenNumbers, ", ", "", "", -1, "...", null);
                    String blankSheetNote;
                    // The note names the last odd page, so index 4 gives page 5. It is built only
                    // when the plan asks for it and at least one odd page exists, because last()
                    // throws on an empty list.
                    if (plan.needsBlankSheetRemovedBeforeRefeed && !odds.isEmpty()) {
                        blankSheetNote = activity2.getString(2131624167, new Object[]{Integer.valueOf(((Number) CollectionsKt.last(odds)).intValue() + 1)});
                    } else {
                        blankSheetNote = "";
                    }
                    // The resource string is formatted with three values in order: the odd list,
                    // the note (possibly empty) and the even list.
                    String strMsg = activity2.getString(2131624164, new Object[]{oddPages, blankSheetNote, evens});
                    // Any failure while building or showing the dialog is swallowed, so no dialog
                    // appears and Unit is still returned.
                    try {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity2);
                        String title = activity2.getString(2131624166);
                        builder.setTitle(title);
                        builder.setMessage(strMsg);
                        // With cancel disabled, the dialog closes only through its buttons; the
                        // negative button has no listener and just closes it.
                        builder.setCancelable(false);
                        builder.setPositiveButton(activity2.getString(2131624163), new BooleanChoiceListener(callback, 0));
                        builder.setNeutralButton(activity2.getString(2131624162), new BooleanChoiceListener(callback, 1));
                        builder.setNegativeButton(activity2.getString(2131624161), null);
                        builder.show();
                    } catch (Throwable th3) {
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                boolean started = MainActivity.crashReportingStarted;
                PdfMeta meta = (PdfMeta) this.argument;
                MainActivity activity3 = (MainActivity) this.receiver;
                // This branch delegates entirely to the activity's showPreviewDialog.
                activity3.showPreviewDialog(meta);
                return Unit.INSTANCE;
            }
        }
    }
}
