package app.util;

import java.util.Locale;
import java.util.Objects;

/**
 * The small arithmetic, hashing and string-building helpers that the code calls by name, each one
 * a single expression written out from its call sites.
 *
 * <ul>
 * <li>Data-class hash steps: {@code (acc + hash(value)) * m}. The value comes first, except in
 * the boolean forms, which take {@code (acc, m, value)}.</li>
 * <li>Clamped neighbour indices: a row base {@code clamp(y ± d) * width}, or a column inside a
 * row {@code clamp(x ± d) + rowBase}.</li>
 * <li>Grid offsets {@code (y0 + y) * width + x0}, pixel-centre mapping {@code (i + 0.5) * s - 0.5},
 * linear steps {@code (a - b) * k + c} and clamped ramps {@code clamp((a - b) / c, lo, hi)}.</li>
 * <li>Sizes that keep a floor: {@code max(min, round(v * s))} and {@code max(min, n * num / den)}.</li>
 * <li>StringBuilder appends for toString and message texts.</li>
 * </ul>
 */
public final class HashUtil {

    private HashUtil() {
    }

    // ---- data-class hash steps: (acc + hash(value)) * m ----

    public static int addIntHash(int value, int acc, int m) {
        return (acc + Integer.hashCode(value)) * m;
    }

    public static int addFloatHash(float value, int acc, int m) {
        return (acc + Float.hashCode(value)) * m;
    }

    public static int addStringHash(String value, int acc, int m) {
        return (acc + Objects.hashCode(value)) * m;
    }

    public static int addBooleanHash(int acc, int m, boolean value) {
        return (acc + Boolean.hashCode(value)) * m;
    }

    public static int combineInt(int value, int acc, int m) {
        return addIntHash(value, acc, m);
    }

    public static int combineHash(int value, int acc, int m) {
        return addIntHash(value, acc, m);
    }

    public static int combineFloat(float value, int acc, int m) {
        return addFloatHash(value, acc, m);
    }

    public static int combineObject(Object value, int acc, int m) {
        return (acc + Objects.hashCode(value)) * m;
    }

    public static int combineString(String value, int acc, int m) {
        return addStringHash(value, acc, m);
    }

    public static int combineBoolean(int acc, int m, boolean value) {
        return addBooleanHash(acc, m, value);
    }

    public static int hashInt(int value, int acc, int m) {
        return addIntHash(value, acc, m);
    }

    public static int hashFloat(float value, int acc, int m) {
        return addFloatHash(value, acc, m);
    }

    public static int hashObj(Object value, int acc, int m) {
        return combineObject(value, acc, m);
    }

    public static int hashString(String value, int acc, int m) {
        return addStringHash(value, acc, m);
    }

    public static int hashBool(int acc, int m, boolean value) {
        return addBooleanHash(acc, m, value);
    }

    public static int hashBoolean(int acc, int m, boolean value) {
        return addBooleanHash(acc, m, value);
    }

    public static int mixInt(int value, int acc, int m) {
        return addIntHash(value, acc, m);
    }

    public static int mixFloat(float value, int acc, int m) {
        return addFloatHash(value, acc, m);
    }

    public static int mixString(String value, int acc, int m) {
        return addStringHash(value, acc, m);
    }

    public static int mixBoolean(int acc, int m, boolean value) {
        return addBooleanHash(acc, m, value);
    }

    // ---- clamped neighbour rows: clamp(y ± d) * width ----

    public static int rowBaseBefore(int y, int d, int min, int width) {
        return Math.max(y - d, min) * width;
    }

    public static int rowBaseAfter(int y, int d, int max, int width) {
        return Math.min(y + d, max) * width;
    }

    public static int rowStartBefore(int y, int d, int min, int width) {
        return rowBaseBefore(y, d, min, width);
    }

    public static int rowStartAfter(int y, int d, int max, int width) {
        return rowBaseAfter(y, d, max, width);
    }

    public static int offsetBefore(int y, int d, int min, int width) {
        return rowBaseBefore(y, d, min, width);
    }

    public static int offsetAfter(int y, int d, int max, int width) {
        return rowBaseAfter(y, d, max, width);
    }

    public static int clampedRowBase(int y, int d, int min, int width) {
        return rowBaseBefore(y, d, min, width);
    }

    public static int neighborIndex(int y, int d, int min, int width) {
        return rowBaseBefore(y, d, min, width);
    }

    // ---- clamped neighbour columns inside a row: clamp(x ± d) + rowBase ----

    public static int columnBefore(int x, int d, int min, int rowBase) {
        return Math.max(x - d, min) + rowBase;
    }

    public static int columnAfter(int x, int d, int max, int rowBase) {
        return Math.min(x + d, max) + rowBase;
    }

    public static int indexBefore(int x, int d, int min, int rowBase) {
        return columnBefore(x, d, min, rowBase);
    }

    public static int indexAfter(int x, int d, int max, int rowBase) {
        return columnAfter(x, d, max, rowBase);
    }

    // ---- grid offsets: (y0 + y) * width + x0 ----

    public static int offset(int y0, int y, int width, int x0) {
        return (y0 + y) * width + x0;
    }

    public static int rowOffset(int y0, int y, int width, int x0) {
        return offset(y0, y, width, x0);
    }

    public static int gridIndex(int y0, int y, int width, int x0) {
        return offset(y0, y, width, x0);
    }

    public static int stridedIndex(int y0, int y, int width, int x0) {
        return offset(y0, y, width, x0);
    }

    // ---- coordinates and fixed point ----

    /** Centre of destination pixel i in source coordinates: (i + half) * scale - shift. */
    public static float mapCoord(int i, float half, float scale, float shift) {
        return (i + half) * scale - shift;
    }

    public static float sourceCoordinate(int i, float half, float scale, float shift) {
        return mapCoord(i, half, scale, shift);
    }

    public static float mapPixelCenter(int i, float half, float scale, float shift) {
        return mapCoord(i, half, scale, shift);
    }

    /** Fixed-point fraction of v above v0: (v - v0) * one + round. */
    public static float fraction(float v, int v0, float one, float round) {
        return (v - v0) * one + round;
    }

    // ---- linear steps: (a - b) * k + c ----

    public static float mix(float a, float b, float k, float c) {
        return (a - b) * k + c;
    }

    public static float scaleAround(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float blend(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float applyLevels(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float weightedDiff(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float weightedDifference(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float slopeLimit(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    public static float getBlend(float a, float b, float k, float c) {
        return mix(a, b, k, c);
    }

    // ---- clamped ramps: clamp((a - b) / c, lo, hi) ----

    public static float normalizeClamped(float a, float b, float c, float lo, float hi) {
        float v = (a - b) / c;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float ramp(float a, float b, float c, float lo, float hi) {
        return normalizeClamped(a, b, c, lo, hi);
    }

    public static float scaleToRange(float a, float b, float c, float lo, float hi) {
        return normalizeClamped(a, b, c, lo, hi);
    }

    // ---- sizes with a floor ----

    /** max(min, round(v * s)). */
    public static int alignedSize(float v, float s, int min) {
        return Math.max(min, Math.round(v * s));
    }

    public static int scaleDimension(float v, float s, int min) {
        return alignedSize(v, s, min);
    }

    public static int scaledSize(float v, float s, int min) {
        return alignedSize(v, s, min);
    }

    public static int scaledRadius(float v, float s, int min) {
        return alignedSize(v, s, min);
    }

    public static int scaleAtLeast(float v, float s, int min) {
        return alignedSize(v, s, min);
    }

    /** max(min, n * num / den) in integer arithmetic. */
    public static int fractionAtLeast(int n, int num, int den, int min) {
        return Math.max(min, n * num / den);
    }

    public static int computeThreshold(int n, int num, int den, int min) {
        return fractionAtLeast(n, num, den, min);
    }

    public static int bufferCapacity(int n, int num, int den, int min) {
        return fractionAtLeast(n, num, den, min);
    }

    /** Ceiling division written as (n + k - 1) / k: chunkSize(n, k, 1, k). */
    public static int chunkSize(int n, int k, int one, int divisor) {
        return (n + k - one) / divisor;
    }

    public static int splitCount(int n, int k, int one, int divisor) {
        return chunkSize(n, k, one, divisor);
    }

    // ---- strings ----

    public static String concat(Object a, Object b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    public static String concat(Object a, Object b, Object c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }

    public static StringBuilder concat(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder start(Object a, Object b, Object c, Object d, Object e) {
        return concat(a, b, c, d, e);
    }

    public static String appendAndBuild(StringBuilder sb, Object value, String tail) {
        return sb.append(value).append(tail).toString();
    }

    public static String appendTail(StringBuilder sb, Object value, String tail) {
        return appendAndBuild(sb, value, tail);
    }

    public static String appendFinal(StringBuilder sb, Object value, String tail) {
        return appendAndBuild(sb, value, tail);
    }

    public static String finish(StringBuilder sb, Object value, String tail) {
        return appendAndBuild(sb, value, tail);
    }

    public static String appendAndFinish(StringBuilder sb, Object value, String tail) {
        return appendAndBuild(sb, value, tail);
    }

    public static String wrap(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    /** prefix + count + suffix. */
    public static String wrapCount(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }

    /** True when the default locale's language is {@code language}, e.g. "zh". */
    public static boolean isLanguage(String language) {
        return Locale.getDefault().getLanguage().equals(language);
    }
}
