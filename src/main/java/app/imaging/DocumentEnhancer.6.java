package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import app.util.HashUtil;
import kotlin.io.FilesKt;

public final class DocumentEnhancer {

    public static final Object deblurLock = new Object();
    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final Object cacheLock3 = new Object();
    public static final Object detLock = new Object();
    public static final Object bufferLock = new Object();
    public static volatile RasterPlan cacheListener;
    public static final int[][] ditherMatrix;

    // Writes the entry to a temporary file first, then moves it over the cache file.
    @SuppressWarnings("deprecation")
    public static void saveEntry(String dir, RenderKey entry) {
        File target = getPageCacheFile(dir);
        if (target == null) return;

        File tmp = new File(target.getParentFile(), HashUtil.concat(target.getName(), ".tmp"));
        try {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tmp), 32768));
            try {
                // The fields below make up the file format, and a reader must take them in exactly
                // this order. The leading int marks the format.
                out.writeInt(1212238134);
                out.writeUTF(entry.cacheKey);
                out.writeUTF(entry.mode.name());
                out.writeInt(entry.width);
                out.writeInt(entry.height);
                out.writeFloat(entry.scale);
                PageDiagnosis d = entry.diagnosis;
                out.writeUTF(d.backend);
                out.writeInt(d.appliedOrientCw);
                out.writeBoolean(d.cropTriggered);
                out.writeUTF(d.sceneName);
                out.writeBoolean(d.watermarkRemoved);
                out.writeInt(d.watermarkRegime);
                out.writeFloat(d.watermarkCoveragePct);
                out.writeInt(d.grayBoxCount);
                out.writeFloat(d.blurScore);
                out.writeFloat(d.shadowScore);
                out.writeFloat(d.moireScore);
                out.writeBoolean(d.usedDeblurSr2x);
                out.writeInt(d.reconstructedGlyphs);
                out.writeUTF(d.dominantFontLabel);
                out.writeLong(d.elapsedMs);
                byte[] packed = entry.imageData;
                out.writeInt(packed.length);
                out.write(packed);
                byte[] alpha = entry.maskData;
                // A missing or empty mask is written as length 0 with no bytes after it, and
                // decodeEntry reads that back as no mask.
                out.writeInt(alpha != null ? alpha.length : 0);
                if (alpha != null && alpha.length != 0) {
                    out.write(alpha);
                }
            } catch (Throwable th) {
                try {
                    CloseableKt.closeFinally(out, th);
                } catch (Throwable th2) {
                }
                throw th;
            }
            CloseableKt.closeFinally(out, null);
            // The old file is deleted first because renameTo can fail when the destination exists.
            // If the rename still fails, the temp file is copied over the target and then deleted.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                FilesKt.copyTo(tmp, target, true, 8192);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            // Pruning runs only after the new entry is in place.
            pruneOldFiles(0L);
        } catch (Throwable th3) {
            try {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            } catch (Throwable th4) {
            }
        }
    }

    public static DecodedImage decodeEntry(RenderKey page) {
        int w;
        int h;
        int[] argb;
        byte[] alpha;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Without this, density scaling could change the pixel count so that it no longer
            // matches the mask.
            opts.inScaled = false;
            byte[] packedData = page.imageData;
            Bitmap bmp = BitmapFactory.decodeByteArray(packedData, 0, packedData.length, opts);
            if (bmp == null) return null;
            w = bmp.getWidth();
            h = bmp.getHeight();
            if (w <= 0 || h <= 0) {
                bmp.recycle();
                return null;
            }
            argb = new int[w * h];
            bmp.getPixels(argb, 0, w, 0, 0, w, h);
            bmp.recycle();
            byte[] compressed = page.maskData;
            if (compressed == null || compressed.length == 0 || argb.length <= 0) {
                alpha = null;
            } else {
                // A mask that cannot be read leaves the image without one.
                try {
                    byte[] candidate = new byte[argb.length];
                    InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed));
                    try {
                        int offset = 0;
                        while (true) {
                            if (offset >= candidate.length) {
                                break;
                            }
                            int read = in.read(candidate, offset, candidate.length - offset);
                            if (read > 0) {
                                offset += read;
                            } else {
                                break;
                            }
                        }
                        // The mask must hold exactly one byte per pixel, w*h in total. A shorter
                        // stream drops the mask, and bytes past w*h are never read.
                        if (offset != candidate.length) {
                            candidate = null;
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(in, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(in, null);
                    alpha = candidate;
                } catch (Throwable th) {
                    alpha = null;
                }
            }
        } catch (Throwable th) {
            return null;
        }
        try {
            return new DecodedImage(page.cacheKey, page.mode, w, h, argb, null, page.diagnosis, page.scale, alpha);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Bitmap loadBitmap(File dir, int maxSide) {
        Bitmap bitmap = null;
        try {
            return decodeSampled(dir, maxSide);
        } catch (OutOfMemoryError e) {
            // Retried below at a smaller size once memory has been freed.
        } catch (Throwable th3) {
            return bitmap;
        }
        // This is reached only after an OutOfMemoryError, because any other failure has already
        // returned null.
        trimCaches();
        System.gc();
        try {
            // The retry is capped at 1500 px on the longest side, and a second failure returns
            // null.
            bitmap = decodeSampled(dir, Math.min(maxSide, 1500));
        } catch (Throwable th2) {
        }
        return bitmap;
    }

    /**
     * Returns null when neither decode path produces a bitmap.
     */
    public static final Bitmap decodeSampled(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int outWidth = bounds.outWidth;
        int outHeight = bounds.outHeight;
        if (outWidth > 0 && outHeight > 0) {
            // Power-of-two subsampling until the image is at most twice the requested size.
            int sample = 1;
            // For example, 6000x4000 with maxSide 1000 gives 6000 > 2000 at sample 1 and 3000 >
            // 2000 at sample 2, while 1500 fits at sample 4. That decodes to 1500x1000 before the
            // final resize.
            while (Math.max(outWidth / sample, outHeight / sample) > maxSide * 2) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap full = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (full != null) {
                // 1 is the EXIF default orientation, so a missing or unreadable tag leaves the
                // image unrotated.
                int degrees = 1;
                try {
                    degrees = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                } catch (Throwable th) {
                }
                Matrix m = new Matrix();
                // Only orientations 2, 3, 4, 6 and 8 change the matrix, and any other value leaves
                // the pixels as decoded.
                switch (degrees) {
                    case 2:
                        m.preScale(-1.0f, 1.0f);
                        break;
                    case 3:
                        m.postRotate(180.0f);
                        break;
                    case 4:
                        m.preScale(1.0f, -1.0f);
                        break;
                    case 6:
                        m.postRotate(90.0f);
                        break;
                    case 8:
                        m.postRotate(270.0f);
                        break;
                }
                if (!m.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), m, true);
                    Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                    // createBitmap can return its input bitmap, and that one must not be recycled.
                    if (rotated != full) {
                        full.recycle();
                    }
                    full = rotated;
                }
                int longest = Math.max(full.getWidth(), full.getHeight());
                if (longest > maxSide) {
                    // This uses the rotated dimensions, so maxSide limits the longest side as
                    // displayed.
                    float scale = (float) maxSide / Math.max(full.getWidth(), full.getHeight());
                    Bitmap resized = Bitmap.createScaledBitmap(full,
                            HashUtil.scaleDimension(full.getWidth(), scale, 32),
                            HashUtil.scaleDimension(full.getHeight(), scale, 32), true);
                    Intrinsics.checkNotNullExpressionValue(resized, "createScaledBitmap(...)");
                    if (resized != full) {
                        full.recycle();
                    }
                    full = resized;
                }
                return full;
            }
        }
        // This is reached when the bounds could not be read or the decode returned null. The
        // ImageDecoder fallback exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            ImageDecoder.Source source2 = ImageDecoder.createSource(file);
            Intrinsics.checkNotNullExpressionValue(source2, "createSource(...)");
            return ImageDecoder.decodeBitmap(source2, new ScaleDownListener(maxSide));
        } catch (Throwable th2) {
            return null;
        }
    }

    /**
     * Compresses at level 1, which favours speed over size. Null or empty input, and any failure,
     * give null, which saveEntry stores as a zero-length mask.
     */
    public static byte[] deflate(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(data.length, 32768));
            DeflaterOutputStream out = new DeflaterOutputStream(buffer, new Deflater(1));
            try {
                out.write(data);
            } catch (Throwable th) {
                try {
                    CloseableKt.closeFinally(out, th);
                } catch (Throwable th2) {
                }
                return null;
            }
            CloseableKt.closeFinally(out, null);
            return buffer.toByteArray();
        } catch (Throwable th3) {
            return null;
        }
    }

}
