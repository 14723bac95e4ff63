/*
 * Holds four float edges, left, top, right and bottom, as an immutable value type with
 * field-by-field equality, hashing and text form.
 */
package app.convert;

import app.util.HashUtil;

public final class PageContentBounds {
   public final float left;
   public final float top;
   public final float right;
   public final float bottom;

   /**
    * No ordering between the edges is checked, so left may exceed right.
    */
   public PageContentBounds(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public String toString() {
      return "PageContentBounds(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
   }

   public int hashCode() {
      // Folds left, top and right through HashUtil.hashFloat, then adds Float.hashCode of bottom;
      // equals uses Float.compare, so NaN matches NaN and 0.0f differs from -0.0f.
      return HashUtil.hashFloat(this.right, HashUtil.hashFloat(this.top, Float.hashCode(this.left) * 31, 31), 31) + Float.hashCode(this.bottom);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PageContentBounds)) {
         return false;
      } else if (Float.compare(this.left, ((PageContentBounds)other).left) != 0) {
         return false;
      } else if (Float.compare(this.top, ((PageContentBounds)other).top) != 0) {
         return false;
      } else if (Float.compare(this.right, ((PageContentBounds)other).right) != 0) {
         return false;
      } else {
         return Float.compare(this.bottom, ((PageContentBounds)other).bottom) == 0;
      }
   }
}
