/*
 * Immutable record of one style definition. It holds the style id, type, default flag and the id
 * named by basedOn. It also holds paragraph properties (alignment, justify, spacing, line height,
 * indents in points and in characters, grid snap), run properties (size, bold, italic, underline,
 * strike, colour, font hints) and a numbering id and level. Apart from isDefault, every field is a
 * reference type that the constructor accepts as null. Equality and hashing cover all 27 fields.
 */
package app.convert;

import android.text.Layout;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DocxStyleDef {
  /**
   * Hashed with no null check, so hashCode throws on a definition whose styleId is null, even
   * though the constructor accepts one.
   */
  public final String styleId;
  public final String type;
  public final boolean isDefault;
  /**
   * Another style's id, held only as a string; nothing in this class resolves it to a definition.
   */
  public final String basedOn;
  public final Layout.Alignment alignment;
  public final Boolean justify;
  public final Float spaceBeforePt;
  public final Float spaceAfterPt;
  public final Float lineSpacingMultiplier;
  public final Float exactLineHeightPt;
  public final Float firstLineIndentPt;
  /**
   * The character-based counterpart of firstLineIndentPt. Both forms are stored side by side, and
   * neither is derived from the other here.
   */
  public final Float firstLineIndentChars;
  public final Float hangingIndentPt;
  /**
   * Character-based counterpart of hangingIndentPt, stored independently in the same way.
   */
  public final Float hangingIndentChars;
  public final Float leftIndentPt;
  public final Float rightIndentPt;
  public final Boolean snapToGrid;
  public final Float fontSizePt;
  public final Boolean isBold;
  public final Boolean isItalic;
  public final Boolean isUnderline;
  public final Boolean isStrike;
  public final Integer color;
  public final String fontHint;
  public final String asciiFontHint;
  /**
   * numId and numIlvl are independent nullable values; neither is checked against the other.
   */
  public final Integer numId;
  public final Integer numIlvl;

  public DocxStyleDef(String styleId, String type, boolean isDefault, String basedOn, Layout.Alignment alignment, Boolean justify, Float spaceBeforePt, Float spaceAfterPt, Float lineSpacingMultiplier, Float exactLineHeightPt, Float firstLineIndentPt, Float firstLineIndentChars, Float hangingIndentPt, Float hangingIndentChars, Float leftIndentPt, Float rightIndentPt, Boolean snapToGrid, Float fontSizePt, Boolean isBold, Boolean isItalic, Boolean isUnderline, Boolean isStrike, Integer color, String fontHint, String asciiFontHint, Integer numId, Integer numIlvl) {
    // No parameter is null-checked here, unlike the constructors of DocxParagraph and DocxRun.
    this.styleId = styleId;
    this.type = type;
    this.isDefault = isDefault;
    this.basedOn = basedOn;
    this.alignment = alignment;
    this.justify = justify;
    this.spaceBeforePt = spaceBeforePt;
    this.spaceAfterPt = spaceAfterPt;
    this.lineSpacingMultiplier = lineSpacingMultiplier;
    this.exactLineHeightPt = exactLineHeightPt;
    this.firstLineIndentPt = firstLineIndentPt;
    this.firstLineIndentChars = firstLineIndentChars;
    this.hangingIndentPt = hangingIndentPt;
    this.hangingIndentChars = hangingIndentChars;
    this.leftIndentPt = leftIndentPt;
    this.rightIndentPt = rightIndentPt;
    this.snapToGrid = snapToGrid;
    this.fontSizePt = fontSizePt;
    this.isBold = isBold;
    this.isItalic = isItalic;
    this.isUnderline = isUnderline;
    this.isStrike = isStrike;
    this.color = color;
    this.fontHint = fontHint;
    this.asciiFontHint = asciiFontHint;
    this.numId = numId;
    this.numIlvl = numIlvl;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof DocxStyleDef)) {
      return false;
    }
    DocxStyleDef def = (DocxStyleDef)object;
    // Comparisons run in field order and stop at the first mismatch. areEqual treats two nulls as
    // equal and a null as unequal to any value.
    if (!Intrinsics.areEqual(this.styleId, def.styleId)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.type, def.type)) {
      return false;
    }
    if (this.isDefault != def.isDefault) {
      return false;
    }
    if (!Intrinsics.areEqual(this.basedOn, def.basedOn)) {
      return false;
    }
    // alignment is a nullable enum, so identity comparison handles both null and values exactly.
    if (this.alignment != def.alignment) {
      return false;
    }
    if (!Intrinsics.areEqual(this.justify, def.justify)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.spaceBeforePt, def.spaceBeforePt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.spaceAfterPt, def.spaceAfterPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.lineSpacingMultiplier, def.lineSpacingMultiplier)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.exactLineHeightPt, def.exactLineHeightPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.firstLineIndentPt, def.firstLineIndentPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.firstLineIndentChars, def.firstLineIndentChars)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.hangingIndentPt, def.hangingIndentPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.hangingIndentChars, def.hangingIndentChars)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.leftIndentPt, def.leftIndentPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.rightIndentPt, def.rightIndentPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.snapToGrid, def.snapToGrid)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.fontSizePt, def.fontSizePt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.isBold, def.isBold)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.isItalic, def.isItalic)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.isUnderline, def.isUnderline)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.isStrike, def.isStrike)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.color, def.color)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.fontHint, def.fontHint)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.asciiFontHint, def.asciiFontHint)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.numId, def.numId)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.numIlvl, def.numIlvl)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int value = this.styleId.hashCode() * 31;
    // type goes through HashUtil.combineObject and isDefault through combineBoolean, each with
    // multiplier 31, before the nullable fields are folded inline below.
    value = HashUtil.combineBoolean(HashUtil.combineObject(this.type, value, 31), 31, this.isDefault);
    String s = this.basedOn;
    int i2;
    if (s != null) {
      i2 = s.hashCode();
    } else {
      i2 = 0;
    }
    // Each nullable field adds its hashCode, or 0 when null, and the sum is multiplied by 31. A
    // null and a value whose hash is 0 add the same amount: a null spaceBeforePt and a
    // spaceBeforePt of 0.0f both add 0. equals still tells them apart.
    value = 31 * (value + i2);
    Layout.Alignment alignment = this.alignment;
    int i3;
    if (alignment != null) {
      i3 = alignment.hashCode();
    } else {
      i3 = 0;
    }
    value = 31 * (value + i3);
    Boolean justify = this.justify;
    int i4;
    if (justify != null) {
      i4 = justify.hashCode();
    } else {
      i4 = 0;
    }
    value = 31 * (value + i4);
    Float spaceBeforePt = this.spaceBeforePt;
    int i5;
    if (spaceBeforePt != null) {
      i5 = spaceBeforePt.hashCode();
    } else {
      i5 = 0;
    }
    value = 31 * (value + i5);
    Float spaceAfterPt = this.spaceAfterPt;
    int i6;
    if (spaceAfterPt != null) {
      i6 = spaceAfterPt.hashCode();
    } else {
      i6 = 0;
    }
    value = 31 * (value + i6);
    Float lineSpacingMultiplier = this.lineSpacingMultiplier;
    int i7;
    if (lineSpacingMultiplier != null) {
      i7 = lineSpacingMultiplier.hashCode();
    } else {
      i7 = 0;
    }
    value = 31 * (value + i7);
    Float exactLineHeightPt = this.exactLineHeightPt;
    int i8;
    if (exactLineHeightPt != null) {
      i8 = exactLineHeightPt.hashCode();
    } else {
      i8 = 0;
    }
    value = 31 * (value + i8);
    Float firstLineIndentPt = this.firstLineIndentPt;
    int i9;
    if (firstLineIndentPt != null) {
      i9 = firstLineIndentPt.hashCode();
    } else {
      i9 = 0;
    }
    value = 31 * (value + i9);
    Float firstLineIndentChars = this.firstLineIndentChars;
    int i10;
    if (firstLineIndentChars != null) {
      i10 = firstLineIndentChars.hashCode();
    } else {
      i10 = 0;
    }
    value = 31 * (value + i10);
    Float hangingIndentPt = this.hangingIndentPt;
    int i11;
    if (hangingIndentPt != null) {
      i11 = hangingIndentPt.hashCode();
    } else {
      i11 = 0;
    }
    value = 31 * (value + i11);
    Float hangingIndentChars = this.hangingIndentChars;
    int i12;
    if (hangingIndentChars != null) {
      i12 = hangingIndentChars.hashCode();
    } else {
      i12 = 0;
    }
    value = 31 * (value + i12);
    Float leftIndentPt = this.leftIndentPt;
    int i13;
    if (leftIndentPt != null) {
      i13 = leftIndentPt.hashCode();
    } else {
      i13 = 0;
    }
    value = 31 * (value + i13);
    Float rightIndentPt = this.rightIndentPt;
    int i14;
    if (rightIndentPt != null) {
      i14 = rightIndentPt.hashCode();
    } else {
      i14 = 0;
    }
    value = 31 * (value + i14);
    Boolean snapToGrid = this.snapToGrid;
    int i15;
    if (snapToGrid != null) {
      i15 = snapToGrid.hashCode();
    } else {
      i15 = 0;
    }
    value = 31 * (value + i15);
    Float fontSizePt = this.fontSizePt;
    int i16;
    if (fontSizePt != null) {
      i16 = fontSizePt.hashCode();
    } else {
      i16 = 0;
    }
    value = 31 * (value + i16);
    Boolean isBold = this.isBold;
    int i17;
    if (isBold != null) {
      i17 = isBold.hashCode();
    } else {
      i17 = 0;
    }
    value = 31 * (value + i17);
    Boolean isItalic = this.isItalic;
    int i18;
    if (isItalic != null) {
      i18 = isItalic.hashCode();
    } else {
      i18 = 0;
    }
    value = 31 * (value + i18);
    Boolean isUnderline = this.isUnderline;
    int i19;
    if (isUnderline != null) {
      i19 = isUnderline.hashCode();
    } else {
      i19 = 0;
    }
    value = 31 * (value + i19);
    Boolean isStrike = this.isStrike;
    int i20;
    if (isStrike != null) {
      i20 = isStrike.hashCode();
    } else {
      i20 = 0;
    }
    value = 31 * (value + i20);
    Integer color = this.color;
    int i21;
    if (color != null) {
      i21 = color.hashCode();
    } else {
      i21 = 0;
    }
    value = 31 * (value + i21);
    String fontHint = this.fontHint;
    int i22;
    if (fontHint != null) {
      i22 = fontHint.hashCode();
    } else {
      i22 = 0;
    }
    value = 31 * (value + i22);
    String asciiFontHint = this.asciiFontHint;
    int i23;
    if (asciiFontHint != null) {
      i23 = asciiFontHint.hashCode();
    } else {
      i23 = 0;
    }
    value = 31 * (value + i23);
    Integer numId = this.numId;
    int i24;
    if (numId != null) {
      i24 = numId.hashCode();
    } else {
      i24 = 0;
    }
    value = 31 * (value + i24);
    Integer numIlvl = this.numIlvl;
    int i25;
    if (numIlvl != null) {
      i25 = numIlvl.hashCode();
    } else {
      i25 = 0;
    }
    // The last field is added with no trailing multiply.
    return value + i25;
  }

  @Override
  public String toString() {
    return "DocxStyleDef(styleId=" + this.styleId + ", type=" + this.type + ", isDefault=" + this.isDefault + ", basedOn=" + this.basedOn + ", alignment=" + this.alignment + ", justify=" + this.justify + ", spaceBeforePt=" + this.spaceBeforePt + ", spaceAfterPt=" + this.spaceAfterPt + ", lineSpacingMultiplier=" + this.lineSpacingMultiplier + ", exactLineHeightPt=" + this.exactLineHeightPt + ", firstLineIndentPt=" + this.firstLineIndentPt + ", firstLineIndentChars=" + this.firstLineIndentChars + ", hangingIndentPt=" + this.hangingIndentPt + ", hangingIndentChars=" + this.hangingIndentChars + ", leftIndentPt=" + this.leftIndentPt + ", rightIndentPt=" + this.rightIndentPt + ", snapToGrid=" + this.snapToGrid + ", fontSizePt=" + this.fontSizePt + ", isBold=" + this.isBold + ", isItalic=" + this.isItalic + ", isUnderline=" + this.isUnderline + ", isStrike=" + this.isStrike + ", color=" + this.color + ", fontHint=" + this.fontHint + ", asciiFontHint=" + this.asciiFontHint + ", numId=" + this.numId + ", numIlvl=" + this.numIlvl + ")";
  }

  /**
   * The getters return the boxed fields unchanged, so an unset property comes back as null. A
   * caller that unboxes the result must check for null first.
   */
  public final Float getExactLineHeightPt() {
    return this.exactLineHeightPt;
  }

  public final Float getFirstLineIndentChars() {
    return this.firstLineIndentChars;
  }

  public final Float getFirstLineIndentPt() {
    return this.firstLineIndentPt;
  }

  public final Float getHangingIndentChars() {
    return this.hangingIndentChars;
  }

  public final Float getHangingIndentPt() {
    return this.hangingIndentPt;
  }

  public final Float getLeftIndentPt() {
    return this.leftIndentPt;
  }

  public final Float getLineSpacingMultiplier() {
    return this.lineSpacingMultiplier;
  }

  /**
   * Returns the boxed numbering id as stored; it is not checked against numIlvl.
   */
  public final Integer getNumId() {
    return this.numId;
  }

  public final Integer getNumIlvl() {
    return this.numIlvl;
  }

  public final Float getRightIndentPt() {
    return this.rightIndentPt;
  }

  public final Boolean getSnapToGrid() {
    return this.snapToGrid;
  }

  public final Float getSpaceAfterPt() {
    return this.spaceAfterPt;
  }

  public final Float getSpaceBeforePt() {
    return this.spaceBeforePt;
  }
}
