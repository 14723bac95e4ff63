/*
 * Immutable value record for one numbering level: its level index, start value, number format and
 * level text strings, and its left and hanging indents in points. Equality, hashing and toString
 * cover all six fields.
 */
package app.convert;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DocxNumberingLevel {
  public final int ilvl;
  public final int start;
  public final String numFmt;
  public final String lvlText;
  public final float leftIndentPt;
  public final float hangingIndentPt;

  public DocxNumberingLevel(int ilvl, int start, String numFmt, String lvlText, float leftIndentPt, float hangingIndentPt) {
    this.ilvl = ilvl;
    this.start = start;
    this.numFmt = numFmt;
    this.lvlText = lvlText;
    this.leftIndentPt = leftIndentPt;
    this.hangingIndentPt = hangingIndentPt;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof DocxNumberingLevel)) {
      return false;
    }
    DocxNumberingLevel level = (DocxNumberingLevel)object;
    if (this.ilvl != level.ilvl) {
      return false;
    }
    if (this.start != level.start) {
      return false;
    }
    if (!Intrinsics.areEqual(this.numFmt, level.numFmt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.lvlText, level.lvlText)) {
      return false;
    }
    // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f. This
    // keeps equals in step with Float.hashCode.
    if (Float.compare(this.leftIndentPt, level.leftIndentPt) != 0) {
      return false;
    }
    if (Float.compare(this.hangingIndentPt, level.hangingIndentPt) != 0) {
      return false;
    }
    return true;
  }

  /**
   * Plain accessor that returns the public leftIndentPt field unchanged.
   */
  public final float getLeftIndentPt() {
    return this.leftIndentPt;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order through HashUtil with multiplier 31, then adds the
    // last field's hash with no final multiply. The set of fields hashed here must stay the same
    // as the set compared in equals, or equal levels could hash differently.
    int value = Integer.hashCode(this.ilvl) * 31;
    value = HashUtil.combineInt(this.start, value, 31);
    value = HashUtil.combineObject(this.numFmt, value, 31);
    value = HashUtil.combineObject(this.lvlText, value, 31);
    value = HashUtil.combineFloat(this.leftIndentPt, value, 31);
    return Float.hashCode(this.hangingIndentPt) + value;
  }

  @Override
  public String toString() {
    return "DocxNumberingLevel(ilvl=" + this.ilvl + ", start=" + this.start + ", numFmt=" + this.numFmt + ", lvlText=" + this.lvlText + ", leftIndentPt=" + this.leftIndentPt + ", hangingIndentPt=" + this.hangingIndentPt + ")";
  }
}
