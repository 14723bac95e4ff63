/*
 * Describes a crop as left, top, right and bottom edges on a 0-to-1 scale plus a horizontal
 * alignment ratio, with tests for the whole-page case and for a crop with some area.
 */
package app.convert;

import app.util.HashUtil;

public final class NormalizedCropRect {

   public final float left;
   public final float top;
   public final float right;
   public final float bottom;
   /**
    * Defaults to 0.5 through the four-argument constructor; isFullCrop and isValid ignore it, but
    * equals and hashCode include it.
    */
   public final float alignCenterRatioX;

   /**
    * The whole page, carrying the 0.5 default ratio.
    */
   public static final NormalizedCropRect DEFAULT = new NormalizedCropRect(0.0f, 0.0f, 1.0f, 1.0f);

   public NormalizedCropRect(float left, float top, float right, float bottom) {
      this(left, top, right, bottom, 0.5f);
   }

   public NormalizedCropRect(float left, float top, float right, float bottom, float alignCenterRatioX) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.alignCenterRatioX = alignCenterRatioX;
   }

   public final boolean isFullCrop() {
      // Allows 0.001 slack on each edge, so (0.0005, 0, 0.9995, 1) counts as full even though it
      // does not equal DEFAULT.
      return this.left <= 0.001f && this.top <= 0.001f
              && this.right >= 0.999f && this.bottom >= 0.999f;
   }

   /** A crop with some area: left before right and top above bottom. */
   public final boolean isValid() {
      // Comparisons are strict, so a zero-width crop such as left = right = 0.5 is invalid.
      return this.left < this.right && this.top < this.bottom;
   }

   public String toString() {
      return "NormalizedCropRect(left=" + this.left + ", top=" + this.top
              + ", right=" + this.right + ", bottom=" + this.bottom
              + ", alignCenterRatioX=" + this.alignCenterRatioX + ")";
   }

   public int hashCode() {
      int result = Float.hashCode(this.left) * 31;
      result = HashUtil.hashFloat(this.top, result, 31);
      result = HashUtil.hashFloat(this.right, result, 31);
      result = HashUtil.hashFloat(this.bottom, result, 31);
      // Same field order as equals: left, top, right and bottom through HashUtil.hashFloat, then
      // alignCenterRatioX added last.
      return Float.hashCode(this.alignCenterRatioX) + result;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof NormalizedCropRect)) {
         return false;
      }
      NormalizedCropRect other = (NormalizedCropRect) obj;
      if (Float.compare(this.left, other.left) != 0) return false;
      if (Float.compare(this.top, other.top) != 0) return false;
      if (Float.compare(this.right, other.right) != 0) return false;
      if (Float.compare(this.bottom, other.bottom) != 0) return false;
      return Float.compare(this.alignCenterRatioX, other.alignCenterRatioX) == 0;
   }
}
