package app.decoding;

import android.graphics.ImageDecoder;

/**
 * The ImageDecoder settings applied to every decode that reads pixels back (API 28 calls kept
 * apart from their callers): a software allocation, so getPixels works on the result, and the
 * low-RAM memory policy, which lets large scans decode in less memory.
 */
public final class DecoderSettings {
    private DecoderSettings() {
    }

    public static void applyDecodeOptions(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void applyOutputOptions(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }
}
