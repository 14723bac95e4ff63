/*
 * Holds a found flag and two pairs of float bounds, a full span and a body span, as an immutable
 * value type with field-by-field equality, hashing and text form.
 */
package app.convert;

import app.util.HashUtil;

public final class HalfInkSpan {
   public final boolean found;
   public final float fullMinNorm;
   public final float fullMaxNorm;
   public final float bodyMinNorm;
   public final float bodyMaxNorm;

   /**
    * No check ties the four bounds to found or orders each min against its max; they are stored
    * exactly as given.
    */
   public HalfInkSpan(boolean found, float fullMinNorm, float fullMaxNorm, float bodyMinNorm, float bodyMaxNorm) {
      this.found = found;
      this.fullMinNorm = fullMinNorm;
      this.fullMaxNorm = fullMaxNorm;
      this.bodyMinNorm = bodyMinNorm;
      this.bodyMaxNorm = bodyMaxNorm;
   }

   public String toString() {
      return "HalfInkSpan(found=" + this.found + ", fullMinNorm=" + this.fullMinNorm + ", fullMaxNorm=" + this.fullMaxNorm + ", bodyMinNorm=" + this.bodyMinNorm + ", bodyMaxNorm=" + this.bodyMaxNorm + ")";
   }

   public int hashCode() {
      // Folds found, fullMinNorm, fullMaxNorm and bodyMinNorm in that order through
      // HashUtil.hashFloat, then adds Float.hashCode of bodyMaxNorm; the fields must stay the same
      // set that equals compares.
      return HashUtil.hashFloat(this.bodyMinNorm, HashUtil.hashFloat(this.fullMaxNorm, HashUtil.hashFloat(this.fullMinNorm, Boolean.hashCode(this.found) * 31, 31), 31), 31) + Float.hashCode(this.bodyMaxNorm);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HalfInkSpan)) {
         return false;
      } else if (this.found != ((HalfInkSpan)other).found) {
         return false;
      } else if (Float.compare(this.fullMinNorm, ((HalfInkSpan)other).fullMinNorm) != 0) {
         return false;
      } else if (Float.compare(this.fullMaxNorm, ((HalfInkSpan)other).fullMaxNorm) != 0) {
         return false;
      } else if (Float.compare(this.bodyMinNorm, ((HalfInkSpan)other).bodyMinNorm) != 0) {
         return false;
      } else {
         return Float.compare(this.bodyMaxNorm, ((HalfInkSpan)other).bodyMaxNorm) == 0;
      }
   }
}
