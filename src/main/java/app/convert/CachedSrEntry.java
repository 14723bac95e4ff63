/*
 * Immutable value record that pairs an image's width, height and 64-bit hash with a soft reference
 * to an output, and gives equality, hashing and a readable toString over all four fields.
 */
package app.convert;

import app.util.HashUtil;

import java.lang.ref.SoftReference;
import kotlin.jvm.internal.Intrinsics;

public final class CachedSrEntry {
  public final int width;
  public final int height;
  public final long hash64;
  /**
   * The referent can be cleared by the garbage collector at any time, so whoever reads this
   * reference must handle get() returning null.
   */
  public final SoftReference outRef;

  public CachedSrEntry(int width, int height, long hash64, SoftReference outRef) {
    this.width = width;
    this.height = height;
    this.hash64 = hash64;
    this.outRef = outRef;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof CachedSrEntry)) {
      return false;
    }
    CachedSrEntry entry = (CachedSrEntry)object;
    if (this.width != entry.width) {
      return false;
    }
    if (this.height != entry.height) {
      return false;
    }
    if (this.hash64 != entry.hash64) {
      return false;
    }
    // SoftReference does not override equals, so this check passes only when both entries hold the
    // very same reference object.
    if (!Intrinsics.areEqual(this.outRef, entry.outRef)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int value = Integer.hashCode(this.width) * 31;
    value = HashUtil.combineInt(this.height, value, 31);
    value = 31 * (value + Long.hashCode(this.hash64));
    // outRef is dereferenced with no null check, so hashing an entry built with a null reference
    // throws NullPointerException.
    return value + this.outRef.hashCode();
  }

  @Override
  public String toString() {
    return "CachedSrEntry(width=" + this.width + ", height=" + this.height + ", hash64=" + this.hash64 + ", outRef=" + this.outRef + ")";
  }
}
