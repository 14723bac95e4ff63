/*
 * Immutable value record for one text run. It holds the text, an optional font size, the bold,
 * italic, underline and strike flags, an optional vertical alignment, colours and font hints, and
 * an optional embedded image with its width and height in points. A masked secondary constructor
 * applies defaults to bold, italic and colour, and withText copies a run with new text. Equality,
 * hashing and toString cover all 14 fields.
 */
package app.convert;

import app.util.HashUtil;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class DocxRun {
  public final String text;
  public final Float fontSizePt;
  public final boolean isBold;
  public final boolean isItalic;
  public final boolean isUnderline;
  public final boolean isStrike;
  public final String vertAlign;
  public final Integer color;
  public final Integer highlightColor;
  public final String fontHint;
  public final String asciiFontHint;
  /**
   * Nullable image bytes, stored by reference with no copy, so any change to the array is seen
   * through this run.
   */
  public final byte[] embeddedImageBytes;
  public final Float imageWidthPt;
  public final Float imageHeightPt;

  public DocxRun(String text, Float fontSizePt, boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrike, String vertAlign, Integer color, Integer highlightColor, String fontHint, String asciiFontHint, byte[] embeddedImageBytes, Float imageWidthPt, Float imageHeightPt) {
    // Only text is null-checked; every other reference field may be null.
    Intrinsics.checkNotNullParameter(text, "text");
    this.text = text;
    this.fontSizePt = fontSizePt;
    this.isBold = isBold;
    this.isItalic = isItalic;
    this.isUnderline = isUnderline;
    this.isStrike = isStrike;
    this.vertAlign = vertAlign;
    this.color = color;
    this.highlightColor = highlightColor;
    this.fontHint = fontHint;
    this.asciiFontHint = asciiFontHint;
    this.embeddedImageBytes = embeddedImageBytes;
    this.imageWidthPt = imageWidthPt;
    this.imageHeightPt = imageHeightPt;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof DocxRun)) {
      return false;
    }
    DocxRun run = (DocxRun)object;
    if (!Intrinsics.areEqual(this.text, run.text)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.fontSizePt, run.fontSizePt)) {
      return false;
    }
    if (this.isBold != run.isBold) {
      return false;
    }
    if (this.isItalic != run.isItalic) {
      return false;
    }
    if (this.isUnderline != run.isUnderline) {
      return false;
    }
    if (this.isStrike != run.isStrike) {
      return false;
    }
    if (!Intrinsics.areEqual(this.vertAlign, run.vertAlign)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.color, run.color)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.highlightColor, run.highlightColor)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.fontHint, run.fontHint)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.asciiFontHint, run.asciiFontHint)) {
      return false;
    }
    // areEqual falls back to equals, which compares arrays by identity. Two runs holding separate
    // arrays with the same bytes therefore compare unequal.
    if (!Intrinsics.areEqual(this.embeddedImageBytes, run.embeddedImageBytes)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.imageWidthPt, run.imageWidthPt)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.imageHeightPt, run.imageHeightPt)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same multiplier-31 fold as the other records, and each nullable field contributes 0
    // when it is null.
    int value = this.text.hashCode() * 31;
    Float f2 = this.fontSizePt;
    int i;
    if (f2 != null) {
      i = f2.hashCode();
    } else {
      i = 0;
    }
    value = HashUtil.combineBoolean(31 * (value + i), 31, this.isBold);
    value = HashUtil.combineBoolean(value, 31, this.isItalic);
    value = HashUtil.combineBoolean(value, 31, this.isUnderline);
    value = HashUtil.combineBoolean(value, 31, this.isStrike);
    String s = this.vertAlign;
    int i2;
    if (s != null) {
      i2 = s.hashCode();
    } else {
      i2 = 0;
    }
    value = 31 * (value + i2);
    Integer number = this.color;
    int i3;
    if (number != null) {
      i3 = number.hashCode();
    } else {
      i3 = 0;
    }
    value = 31 * (value + i3);
    number = this.highlightColor;
    int i4;
    if (number != null) {
      i4 = number.hashCode();
    } else {
      i4 = 0;
    }
    value = 31 * (value + i4);
    s = this.fontHint;
    int i5;
    if (s != null) {
      i5 = s.hashCode();
    } else {
      i5 = 0;
    }
    value = 31 * (value + i5);
    s = this.asciiFontHint;
    int i6;
    if (s != null) {
      i6 = s.hashCode();
    } else {
      i6 = 0;
    }
    value = 31 * (value + i6);
    byte[] bArr = this.embeddedImageBytes;
    int i7;
    if (bArr != null) {
      // Arrays.hashCode hashes the array's contents. Runs that are equal above share the same
      // array, so they always get the same value here.
      i7 = Arrays.hashCode(bArr);
    } else {
      i7 = 0;
    }
    value = 31 * (value + i7);
    Float f3 = this.imageWidthPt;
    int i8;
    if (f3 != null) {
      i8 = f3.hashCode();
    } else {
      i8 = 0;
    }
    value = 31 * (value + i8);
    Float f4 = this.imageHeightPt;
    int i9;
    if (f4 != null) {
      i9 = f4.hashCode();
    } else {
      i9 = 0;
    }
    return value + i9;
  }

  @Override
  public String toString() {
    // Arrays.toString renders every byte, so the output grows with the image size; a null array
    // prints as "null".
    String s8 = Arrays.toString(this.embeddedImageBytes);
    return "DocxRun(text=" + this.text + ", fontSizePt=" + this.fontSizePt + ", isBold=" + this.isBold + ", isItalic=" + this.isItalic + ", isUnderline=" + this.isUnderline + ", isStrike=" + this.isStrike + ", vertAlign=" + this.vertAlign + ", color=" + this.color + ", highlightColor=" + this.highlightColor + ", fontHint=" + this.fontHint + ", asciiFontHint=" + this.asciiFontHint + ", embeddedImageBytes=" + s8 + ", imageWidthPt=" + this.imageWidthPt + ", imageHeightPt=" + this.imageHeightPt + ")";
  }

  // Set bits of defaultsMask replace the matching argument with its default value.
  public DocxRun(String text, Float fontSizePt, boolean isBold, boolean isItalic, Integer color, int defaultsMask) {
    // Mask bits used here: 0x4 clears isBold, 0x8 clears isItalic and 0x80 sets color to null;
    // text and fontSizePt always pass through. Example: mask 0x84 with bold true, italic true and
    // a colour gives bold false, italic true and no colour. Underline and strike are always false.
    // vertAlign, highlightColor, both font hints and all image fields are always null.
    this(text, fontSizePt, (defaultsMask & 4) != 0 ? false : isBold, (defaultsMask & 8) != 0 ? false : isItalic, false, false, null, (defaultsMask & 0x80) != 0 ? null : color, null, null, null, null, null, null);
  }

  /**
   * Copies every field except text from the source run, including the reference to its image byte
   * array. Only the new text is null-checked.
   */
  public static DocxRun withText(DocxRun run, String text) {
    Intrinsics.checkNotNullParameter(text, "text");
    return new DocxRun(text, run.fontSizePt, run.isBold, run.isItalic, run.isUnderline, run.isStrike, run.vertAlign, run.color, run.highlightColor, run.fontHint, run.asciiFontHint, run.embeddedImageBytes, run.imageWidthPt, run.imageHeightPt);
  }
}
