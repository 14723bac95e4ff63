/*
 * Converts between bytes and Base64 text. Decoding looks up each char in a 128-entry table built
 * once at class load, packs the 6-bit values into an accumulator and emits a byte whenever 8 bits
 * are ready. Encoding walks the input three bytes at a time and writes four chars from the
 * standard alphabet, with '=' padding. decodeOrNull wraps decode for callers that want null
 * instead of an exception.
 */
package util.base64;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public abstract class Base64 {
    /**
     * Maps an ASCII code to its 6-bit value, or to -1 for anything outside the alphabet; every
     * decode call shares it.
     */
    public static final int[] DECODE_TABLE;

    static {
        int[] table = new int[128];
        for (int i = 0; i < 128; i++) {
            // Every slot starts at -1, so decode rejects any char not assigned below.
            table[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            table["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i)] = i;
        }
        // '-' and '_' are accepted as well
        table[45] = 62;
        table[95] = 63;
        DECODE_TABLE = table;
    }

    public static byte[] decode(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        int length = input.length();
        if (length == 0) {
            return new byte[0];
        }
        // Upper bound on the output: every 4 chars give at most 3 bytes, and the +3 adds slack.
        // Whitespace and padding only make the real count smaller.
        int capacity = ((length * 3) / 4) + 3;
        byte[] output = new byte[capacity];
        int bitCount = 0;
        int outIndex = 0;
        int paddingSeen = 0;
        int accumulator = 0;
        for (int index = 0; index < length; index++) {
            char ch = input.charAt(index);
            // Tabs, newlines, carriage returns and spaces are skipped anywhere in the input, even
            // after padding.
            if (ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ') {
                continue;
            } else {
                if (ch == '=') {
                    // Padding is only noted, not counted: any number of '=' is accepted, and input
                    // without any decodes too, but a data char after one throws.
                    paddingSeen = 1;
                } else {
                    if (paddingSeen != 0) {
                        throw new IllegalArgumentException(HashUtil.concat("Unexpected character after Base64 padding at index ", index));
                    }
                    int value;
                    // Chars above 127 would index past the table, so they are mapped to -1 and
                    // rejected like unknown ASCII.
                    if (ch >= 0 && ch < 128) {
                        value = DECODE_TABLE[ch];
                    } else {
                        value = -1;
                    }
                    if (value < 0) {
                        throw new IllegalArgumentException("Invalid Base64 character '" + ch + "' at index " + index);
                    }
                    // bitCount holds the bits not yet emitted and cycles 0, 6, 4, 2, 0 over each
                    // group of four chars. The first char only stores 6 bits; each later char
                    // emits the top 8 pending bits and leaves 2 fewer. Bits shifted out of the int
                    // were already emitted, and the mask keeps just the wanted byte.
                    accumulator = (accumulator << 6) | value;
                    int newBitCount = bitCount + 6;
                    if (newBitCount >= 8) {
                        bitCount -= 2;
                        output[outIndex] = (byte) ((accumulator >>> bitCount) & 255);
                        outIndex++;
                    } else {
                        bitCount = newBitCount;
                    }
                }
            }
        }
        // Six leftover bits mean a group ended after one char, which cannot form a byte. Leftovers
        // of 2 or 4 bits, after three or two chars, are dropped.
        if (bitCount == 6) {
            throw new IllegalArgumentException("Truncated Base64 input (1 trailing sextet)");
        }
        if (outIndex == capacity) {
            return output;
        }
        // Example: four chars with one '=' hold three data chars, which emit 2 bytes, so the
        // 6-byte buffer (4*3/4+3) is trimmed to 2.
        byte[] trimmed = Arrays.copyOf(output, outIndex);
        Intrinsics.checkNotNullExpressionValue(trimmed, "copyOf(...)");
        return trimmed;
    }

    public static byte[] decodeOrNull(String input) {
        try {
            return decode(input);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String encode(byte[] data, int offset, int length) {
        Intrinsics.checkNotNullParameter(data, "data");
        // An out-of-range offset or a non-positive length gives an empty string instead of
        // throwing; a length past the end of the array is clamped to the bytes available.
        if (length <= 0 || offset < 0 || offset > data.length) {
            return "";
        }
        int available = Math.min(length, data.length - offset);
        // Exact output length: each started group of 3 bytes becomes 4 chars, so 5 bytes give 8.
        StringBuilder sb = new StringBuilder(((available + 2) / 3) * 4);
        int end = offset + available;
        int pos = offset;
        // Runs while at least three bytes remain, packing them big-endian into 24 bits that are
        // split into four 6-bit indices.
        while (pos + 2 < end) {
            int high = ((data[pos] & 255) << 16) | ((data[pos + 1] & 255) << 8);
            int next = pos + 3;
            int triple = high | (data[pos + 2] & 255);
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((triple >>> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((triple >>> 12) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((triple >>> 6) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(triple & 63));
            pos = next;
        }
        int remaining = end - pos;
        // Example: 5 bytes leave 2 after one full group, which give 3 chars plus '=', for 8 chars
        // in all. A single leftover byte gives 2 chars plus two '='.
        if (remaining == 1) {
            int single = (data[pos] & 255) << 16;
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((single >>> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((single >>> 12) & 63));
            sb.append("==");
        } else if (remaining == 2) {
            int pair = ((data[pos] & 255) << 16) | ((data[pos + 1] & 255) << 8);
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((pair >>> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((pair >>> 12) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((pair >>> 6) & 63));
            sb.append('=');
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }
}
