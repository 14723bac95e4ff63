/*
 * Holds a grid of float ink samples with its sample width and height as an immutable value;
 * equality, hash and text form cover the array's contents, not its identity.
 */
package app.convert;

import java.util.Arrays;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DownsampledPageInk {
   public final int sampleWidth;
   public final int sampleHeight;
   /**
    * Stored by reference as passed, so later writes to the caller's array show through here and
    * change hashCode.
    */
   public final float[] ink;

   public DownsampledPageInk(float[] ink, int sampleWidth, int sampleHeight) {
      this.sampleWidth = sampleWidth;
      this.sampleHeight = sampleHeight;
      this.ink = ink;
   }

   public String toString() {
      return "DownsampledPageInk(sw=" + this.sampleWidth + ", sh=" + this.sampleHeight + ", ink=" + Arrays.toString(this.ink) + ")";
   }

   public int hashCode() {
      // sampleWidth and sampleHeight are folded through HashUtil.hashInt before the array's
      // content hash is added; keep this field set in step with equals.
      return HashUtil.hashInt(this.sampleHeight, Integer.hashCode(this.sampleWidth) * 31, 31) + Arrays.hashCode(this.ink);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DownsampledPageInk)) {
         return false;
      } else if (this.sampleWidth != ((DownsampledPageInk)other).sampleWidth) {
         return false;
      } else if (this.sampleHeight != ((DownsampledPageInk)other).sampleHeight) {
         return false;
      } else {
         return Arrays.equals(this.ink, ((DownsampledPageInk)other).ink);
      }
   }
}
