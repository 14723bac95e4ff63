/*
 * Coroutine body that decodes a text payload from an image at a content URI. It reads the image
 * twice: first for its bounds only, to pick a power-of-two sample size, then as a downsampled
 * ARGB_8888 bitmap that is handed to PairingCodec.decodeBitmap. The bitmap is recycled once
 * decoding ends, and the decoded text, or null when the stream or bitmap is missing, becomes the
 * coroutine result.
 */
package app.preview;

import app.calls.PairingCodec;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zallevex.brotherprint.ui.MainActivity;

import java.io.InputStream;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DecodeImageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Uri uri;

    public DecodeImageCoroutine(MainActivity activity, Uri uri, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object s, Object c) {
        CoroutineScope coroutineScope = (CoroutineScope) s;
        // Each call builds a fresh instance through create and runs the body straight away with
        // Unit, so the body never suspends.
        return ((DecodeImageCoroutine) create(coroutineScope, (Continuation) c)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // A new copy per launch keeps the activity and URI but takes the new completion, so
        // separate launches share no coroutine state.
        return new DecodeImageCoroutine(this.activity, this.uri, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Rethrows at once if the coroutine was resumed with a failure.
            ResultKt.throwOnFailure(result);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            ContentResolver contentResolver = this.activity.getContentResolver();
            Uri uri = this.uri;
            InputStream inputStream = contentResolver.openInputStream(uri);
            String decodedText = null;
            if (inputStream != null) {
                try {
                    // The catch, rethrow and closeFinally pattern closes the stream on both paths,
                    // attaching any close failure to the original error.
                    BitmapFactory.decodeStream(inputStream, null, options);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(inputStream, error);
                    }
                }
                CloseableKt.closeFinally(inputStream, null);
            }
            // double the sample size while the longer side stays at 1200 px or more
            int max = Math.max(options.outWidth, options.outHeight);
            // If the bounds could not be read the size is not positive, the loop is skipped and
            // sampleSize stays 1. Example: a 5000x3000 image gives 5000/2 = 2500 (take 2) and
            // 5000/4 = 1250 (take 4), then stops because 5000/8 = 625 < 1200.
            while (max > 0) {
                int nextSampleSize = sampleSize * 2;
                if (max / nextSampleSize < 1200) {
                    break;
                }
                sampleSize = nextSampleSize;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The stream is opened a second time because the first one was consumed and closed by
            // the bounds pass.
            InputStream imageStream = this.activity.getContentResolver().openInputStream(uri);
            Bitmap decodedBitmap;
            if (imageStream != null) {
                try {
                    decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(imageStream, error);
                    }
                }
                CloseableKt.closeFinally(imageStream, null);
            } else {
                decodedBitmap = null;
            }
            if (decodedBitmap != null) {
                try {
                    decodedText = PairingCodec.decodeBitmap(decodedBitmap);
                } finally {
                    // The bitmap is recycled in finally, so its pixels are freed even if decoding
                    // throws.
                    if (!decodedBitmap.isRecycled()) decodedBitmap.recycle();
                }
            }
            return decodedText;
        } catch (Throwable thrown) {
            // Anything thrown, checked or not, leaves unchanged through sneakyThrow rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
