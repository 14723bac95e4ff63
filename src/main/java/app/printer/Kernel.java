/*
 * Builds one of several shared objects, chosen by kind: a TLS socket factory initialised with a
 * TrustAllCertificates trust manager, a 257-entry gray-level lookup table, a 256-entry per-byte
 * bit-count table or a fixed-size thread pool; any other kind yields null. invoke builds a new
 * object on every call, so callers wanting a single instance must keep the result.
 */
package app.printer;

import app.convert.DocSuperResOnnxEngine;
import app.convert.DocumentConverter;
import app.convert.NamedThreadFactory;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class Kernel implements Function0 {
    public final int kind;

    public Kernel(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                try {
                    TrustManager[] trustAllCerts = {new TrustAllCertificates()};
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                    return sslContext.getSocketFactory();
                } catch (Exception e) {
                    // Any failure to create or initialise the TLS context yields null instead of
                    // an exception, so callers must handle a null factory.
                    return null;
                }
            case 1: {
                // 257 ARGB gray levels: white at 0, black at 256, a tone curve in between.
                int[] table = new int[257];

                for(int i = 0; i < 257; ++i) {
                    int pixelARGB;
                    if (i <= 0) {
                        pixelARGB = -1;
                    } else if (i >= 256) {
                        pixelARGB = -16777216;
                    } else {
                        double bn = (double)i / 256.0;
                        // Worked value for i = 128: bn = 0.5, the curve gives 0.535, inverted
                        // 0.465, raised to the 0.93 power about 0.49, and times 255 it truncates
                        // to gray 125.
                        double br = RangesKt.coerceIn((1.0 - bn) * (0.14 * bn) + bn, 0.0, 1.0);
                        br = RangesKt.coerceIn(1.0 - br, 0.0, 1.0);
                        br = Math.pow(br, 0.9302325581395349);
                        int gray = RangesKt.coerceIn((int)(br * 255.0), 0, 255);
                        // Alpha 0xFF with the same gray in all three channels; index 0 is white
                        // (-1) and index 256 is opaque black.
                        pixelARGB = -16777216 | gray << 16 | gray << 8 | gray;
                    }

                    table[i] = pixelARGB;
                }

                return table;
            }
            case 2: {
                // Per byte: set bits among the upper two bits of both nibbles (high nibble)
                // and among the lower two bits of both nibbles (low nibble).
                int[] table = new int[256];

                for(int i = 0; i < 256; ++i) {
                    int tempA = i >>> 4 & 15;
                    int tempB = i & 15;
                    // Addition binds tighter than the shifts and the shift tighter than the OR;
                    // for byte 0xB5 the high count is 2 and the low count is 3, giving 0x23.
                    table[i] = (tempA >>> 3 & 1) + (tempA >>> 2 & 1) + (tempB >>> 3 & 1) + (tempB >>> 2 & 1) << 4 | (tempA >>> 1 & 1) + (tempA & 1) + (tempB >>> 1 & 1) + (tempB & 1);
                }

                return table;
            }
            case 3:
                AtomicInteger counter = new AtomicInteger(1);
                NamedThreadFactory factory = new NamedThreadFactory(0, counter);
                return Executors.newFixedThreadPool(DocSuperResOnnxEngine.threadCount, factory);
            default:
                HashMap styleCache = DocumentConverter.styleCache;
                return null;
        }
    }
}
