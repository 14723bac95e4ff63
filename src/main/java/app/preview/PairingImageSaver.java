/*
 * A coroutine body that draws a pairing card into an 800 by 1020 bitmap, saves it as a PNG in the
 * app cache, and returns the file. The card has a white rounded panel, a title and subtitle, an
 * image rendered from the pairing code, a footer, and the code in large grouped text. Marker rows
 * are then written into the pixels. The pairing code and printer name are read from shared
 * reference holders when the body runs, and invoke runs a fresh copy made by create.
 */
package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.calls.PairingCodec;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public final class PairingImageSaver extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Values are read from these holders only when the body runs, so anything set after
     * construction but before launch is used.
     */
    public final ObjectRef pairingCodeRef;
    public final ObjectRef printerNameRef;
    public final String title;
    public final String subtitle;
    public final String footer;
    public final Context context;

    public PairingImageSaver(ObjectRef pairingCodeRef, ObjectRef printerNameRef, String title, String subtitle, String footer, Context context, Continuation continuation) {
        super(2, continuation);
        this.pairingCodeRef = pairingCodeRef;
        this.printerNameRef = printerNameRef;
        this.title = title;
        this.subtitle = subtitle;
        this.footer = footer;
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((PairingImageSaver) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PairingImageSaver(this.pairingCodeRef, this.printerNameRef, this.title, this.subtitle, this.footer, this.context, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            int[][] codeTable = PairingCodec.codeTable;
            ObjectRef pairingCodeRef = this.pairingCodeRef;
            String pairingCode = (String) pairingCodeRef.element;
            String printerName = (String) this.printerNameRef.element;
            StringsKt.startsWith(Locale.getDefault().getLanguage(), "zh", false);
            // Fixed canvas size; every coordinate below is in these pixels. The panel is inset 40
            // px on each side, spanning 40 to 760 horizontally and 40 to 980 vertically.
            Bitmap bitmap = Bitmap.createBitmap(800, 1020, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor("#F8FAFC"));
            Paint cardPaint = new Paint(1);
            cardPaint.setColor(-1);
            cardPaint.setStyle(Paint.Style.FILL);
            Paint borderPaint = new Paint(1);
            borderPaint.setColor(Color.parseColor("#CBD5E1"));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(4.0F);
            float width = 800;
            float right = width - 40.0F;
            float bottom = 1020 - 40.0F;
            canvas.drawRoundRect(new RectF(40.0F, 40.0F, right, bottom), 32.0F, 32.0F, cardPaint);
            canvas.drawRoundRect(new RectF(40.0F, 40.0F, right, bottom), 32.0F, 32.0F, borderPaint);
            Paint titlePaint = new Paint(1);
            titlePaint.setColor(Color.parseColor("#0F172A"));
            titlePaint.setTextSize(36.0F);
            Typeface typeface = Typeface.DEFAULT_BOLD;
            titlePaint.setTypeface(typeface);
            Paint.Align align = Paint.Align.CENTER;
            titlePaint.setTextAlign(align);
            // Centred text may be at most 800 - 112 = 688 px wide, narrower than the 720 px panel,
            // so it stays inside the border.
            float maxTextWidth = width - 112.0F;
            PairingCodec.drawFittedText(canvas, this.title, 125.0F, titlePaint, maxTextWidth);
            Paint subtitlePaint = new Paint(1);
            subtitlePaint.setColor(Color.parseColor("#475569"));
            subtitlePaint.setTextSize(24.0F);
            subtitlePaint.setTextAlign(align);
            if (printerName.length() > 30) {
                StringsKt.take(printerName, 30).concat("...");
            }
            PairingCodec.drawFittedText(canvas, this.subtitle, 175.0F, subtitlePaint, maxTextWidth);
            Bitmap qrBitmap = PairingCodec.renderCode(pairingCode, 540);
            // A 540 px code image at left 130 is centred, since 130 + 540 + 130 = 800. It spans
            // 210 to 750 vertically, above the footer baseline at 805.
            float qrLeft = 260 / 2.0F;
            try {
                canvas.drawBitmap(qrBitmap, qrLeft, 210.0F, null);
            } finally {
                // The code image is recycled right after drawing, even if drawing throws, to free
                // its pixel memory.
                if (!qrBitmap.isRecycled()) {
                    qrBitmap.recycle();
                }
            }
            Paint footerPaint = new Paint(1);
            footerPaint.setColor(Color.parseColor("#64748B"));
            footerPaint.setTextSize(24.0F);
            footerPaint.setTextAlign(align);
            PairingCodec.drawFittedText(canvas, this.footer, 805.0F, footerPaint, maxTextWidth);
            Paint codePaint = new Paint(1);
            codePaint.setColor(Color.parseColor("#2563EB"));
            codePaint.setTextSize(68.0F);
            codePaint.setTypeface(typeface);
            codePaint.setTextAlign(align);
            // The grouped code text is centred at x 400 on baseline 895, below the footer.
            canvas.drawText(PairingCodec.formatCodeGroups(pairingCode), width / 2.0F, 895.0F, codePaint);
            // This runs after every drawing step, so no later draw overwrites the rows it writes.
            PairingCodec.writeMarkerRows(bitmap, PairingCodec.cleanCode(pairingCode));
            try {
                File dir = new File(this.context.getCacheDir(), "remote_share");
                dir.mkdirs();
                // The file name contains the pairing code, so saving the same code again
                // overwrites the earlier image.
                File file = new File(dir, "exampleco_pair_" + pairingCodeRef.element + ".png");
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (Throwable e) {
                    // closeFinally closes the stream and attaches any close failure to the
                    // original error before that error is rethrown.
                    CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                CloseableKt.closeFinally(stream, null);
                return file;
            } finally {
                // The full bitmap is recycled whether writing succeeds or fails; only the file is
                // returned.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Throwable t) {
            // Every failure, checked or unchecked, is rethrown unchanged through sneakyThrow, so
            // callers see the original exception type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Casting to the type variable lets a checked exception be thrown without declaring it. The
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
