/*
 * Immutable value record for one paragraph: its list of runs plus alignment, spacing, line height,
 * indents, default run font properties, background colour, borders and page or column break flags.
 * A masked secondary constructor fills most fields with fixed defaults. withDefaultFontSizePt
 * copies a paragraph and changes only its default font size. Equality and hashing both cover all
 * 23 fields.
 */
package app.convert;

import android.text.Layout;

import app.util.HashUtil;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class DocxParagraph {
  /**
   * Stored as the given reference with no copy. hashCode dereferences it, so it must not be null.
   */
  public final List runs;
  public final Layout.Alignment alignment;
  public final boolean justify;
  public final float spaceBeforePt;
  public final float spaceAfterPt;
  public final float lineSpacingMultiplier;
  /**
   * Boxed and nullable. A null is a state of its own, distinct from any height, and it hashes as
   * 0.
   */
  public final Float exactLineHeightPt;
  public final float firstLineIndentPt;
  public final float hangingIndentPt;
  public final float leftIndentPt;
  public final float rightIndentPt;
  public final float defaultFontSizePt;
  public final boolean defaultBold;
  public final boolean defaultItalic;
  public final int defaultColor;
  public final String defaultFontHint;
  public final String defaultAsciiFontHint;
  public final boolean snapToGrid;
  /**
   * Nullable background colour. null is distinct from every colour value and contributes 0 to the
   * hash.
   */
  public final Integer bgColor;
  public final BoxBorders borders;
  public final boolean pageBreakBefore;
  public final boolean columnBreakBefore;
  public final boolean columnBreakAfter;

  public DocxParagraph(List runs, Layout.Alignment alignment, boolean justify, float spaceBeforePt, float spaceAfterPt, float lineSpacingMultiplier, Float exactLineHeightPt, float firstLineIndentPt, float hangingIndentPt, float leftIndentPt, float rightIndentPt, float defaultFontSizePt, boolean defaultBold, boolean defaultItalic, int defaultColor, String defaultFontHint, String defaultAsciiFontHint, boolean snapToGrid, Integer bgColor, BoxBorders borders, boolean pageBreakBefore, boolean columnBreakBefore, boolean columnBreakAfter) {
    // Only alignment and borders are null-checked here; runs and the nullable boxed or string
    // fields are stored exactly as passed.
    Intrinsics.checkNotNullParameter(alignment, "alignment");
    Intrinsics.checkNotNullParameter(borders, "borders");
    this.runs = runs;
    this.alignment = alignment;
    this.justify = justify;
    this.spaceBeforePt = spaceBeforePt;
    this.spaceAfterPt = spaceAfterPt;
    this.lineSpacingMultiplier = lineSpacingMultiplier;
    this.exactLineHeightPt = exactLineHeightPt;
    this.firstLineIndentPt = firstLineIndentPt;
    this.hangingIndentPt = hangingIndentPt;
    this.leftIndentPt = leftIndentPt;
    this.rightIndentPt = rightIndentPt;
    this.defaultFontSizePt = defaultFontSizePt;
    this.defaultBold = defaultBold;
    this.defaultItalic = defaultItalic;
    this.defaultColor = defaultColor;
    this.defaultFontHint = defaultFontHint;
    this.defaultAsciiFontHint = defaultAsciiFontHint;
    this.snapToGrid = snapToGrid;
    this.bgColor = bgColor;
    this.borders = borders;
    this.pageBreakBefore = pageBreakBefore;
    this.columnBreakBefore = columnBreakBefore;
    this.columnBreakAfter = columnBreakAfter;
  }

  /**
   * Builds a copy in which only defaultFontSizePt changes. Every other field is carried over by
   * reference, so the new paragraph shares the source's runs list and borders object. The three
   * null checks throw before construction if the source holds a null in runs, alignment or
   * borders.
   */
  public static DocxParagraph withDefaultFontSizePt(DocxParagraph paragraph, float defaultFontSizePt) {
    List runs = paragraph.runs;
    Intrinsics.checkNotNullParameter(runs, "runs");
    Layout.Alignment alignment = paragraph.alignment;
    Intrinsics.checkNotNullParameter(alignment, "alignment");
    BoxBorders borders = paragraph.borders;
    Intrinsics.checkNotNullParameter(borders, "borders");
    return new DocxParagraph(runs, alignment, paragraph.justify, paragraph.spaceBeforePt, paragraph.spaceAfterPt, paragraph.lineSpacingMultiplier, paragraph.exactLineHeightPt, paragraph.firstLineIndentPt, paragraph.hangingIndentPt, paragraph.leftIndentPt, paragraph.rightIndentPt, defaultFontSizePt, paragraph.defaultBold, paragraph.defaultItalic, paragraph.defaultColor, paragraph.defaultFontHint, paragraph.defaultAsciiFontHint, paragraph.snapToGrid, paragraph.bgColor, borders, paragraph.pageBreakBefore, paragraph.columnBreakBefore, paragraph.columnBreakAfter);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof DocxParagraph)) {
      return false;
    }
    DocxParagraph paragraph = (DocxParagraph)object;
    if (!Intrinsics.areEqual(this.runs, paragraph.runs)) {
      return false;
    }
    // Alignment is an enum, so comparing by identity is exact.
    if (this.alignment != paragraph.alignment) {
      return false;
    }
    if (this.justify != paragraph.justify) {
      return false;
    }
    if (Float.compare(this.spaceBeforePt, paragraph.spaceBeforePt) != 0) {
      return false;
    }
    if (Float.compare(this.spaceAfterPt, paragraph.spaceAfterPt) != 0) {
      return false;
    }
    if (Float.compare(this.lineSpacingMultiplier, paragraph.lineSpacingMultiplier) != 0) {
      return false;
    }
    // The boxed Float is compared with equals, so two nulls are equal and a null never equals a
    // number.
    if (!Intrinsics.areEqual(this.exactLineHeightPt, paragraph.exactLineHeightPt)) {
      return false;
    }
    if (Float.compare(this.firstLineIndentPt, paragraph.firstLineIndentPt) != 0) {
      return false;
    }
    if (Float.compare(this.hangingIndentPt, paragraph.hangingIndentPt) != 0) {
      return false;
    }
    if (Float.compare(this.leftIndentPt, paragraph.leftIndentPt) != 0) {
      return false;
    }
    if (Float.compare(this.rightIndentPt, paragraph.rightIndentPt) != 0) {
      return false;
    }
    if (Float.compare(this.defaultFontSizePt, paragraph.defaultFontSizePt) != 0) {
      return false;
    }
    if (this.defaultBold != paragraph.defaultBold) {
      return false;
    }
    if (this.defaultItalic != paragraph.defaultItalic) {
      return false;
    }
    if (this.defaultColor != paragraph.defaultColor) {
      return false;
    }
    if (!Intrinsics.areEqual(this.defaultFontHint, paragraph.defaultFontHint)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.defaultAsciiFontHint, paragraph.defaultAsciiFontHint)) {
      return false;
    }
    if (this.snapToGrid != paragraph.snapToGrid) {
      return false;
    }
    if (!Intrinsics.areEqual(this.bgColor, paragraph.bgColor)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.borders, paragraph.borders)) {
      return false;
    }
    if (this.pageBreakBefore != paragraph.pageBreakBefore) {
      return false;
    }
    if (this.columnBreakBefore != paragraph.columnBreakBefore) {
      return false;
    }
    if (this.columnBreakAfter != paragraph.columnBreakAfter) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The hash starts from runs and alignment. Each later field is then folded with multiplier 31,
    // either through HashUtil or inline, and every nullable field contributes 0 when it is null.
    int value = this.runs.hashCode() * 31;
    value = 31 * (value + this.alignment.hashCode());
    value = HashUtil.combineBoolean(value, 31, this.justify);
    value = HashUtil.combineFloat(this.spaceBeforePt, value, 31);
    value = HashUtil.combineFloat(this.spaceAfterPt, value, 31);
    value = HashUtil.combineFloat(this.lineSpacingMultiplier, value, 31);
    Float f2 = this.exactLineHeightPt;
    int i;
    if (f2 != null) {
      i = f2.hashCode();
    } else {
      i = 0;
    }
    value = 31 * (value + i);
    value = HashUtil.combineFloat(this.firstLineIndentPt, value, 31);
    value = HashUtil.combineFloat(this.hangingIndentPt, value, 31);
    value = HashUtil.combineFloat(this.leftIndentPt, value, 31);
    value = HashUtil.combineFloat(this.rightIndentPt, value, 31);
    value = HashUtil.combineFloat(this.defaultFontSizePt, value, 31);
    value = HashUtil.combineBoolean(value, 31, this.defaultBold);
    value = HashUtil.combineBoolean(value, 31, this.defaultItalic);
    value = HashUtil.combineInt(this.defaultColor, value, 31);
    String s = this.defaultFontHint;
    int i2;
    if (s != null) {
      i2 = s.hashCode();
    } else {
      i2 = 0;
    }
    value = 31 * (value + i2);
    s = this.defaultAsciiFontHint;
    int i3;
    if (s != null) {
      i3 = s.hashCode();
    } else {
      i3 = 0;
    }
    value = HashUtil.combineBoolean(31 * (value + i3), 31, this.snapToGrid);
    Integer bg = this.bgColor;
    int i4;
    if (bg != null) {
      i4 = bg.hashCode();
    } else {
      i4 = 0;
    }
    value = 31 * (value + i4);
    int i5 = this.borders.hashCode();
    value = HashUtil.combineBoolean(31 * (value + i5), 31, this.pageBreakBefore);
    value = HashUtil.combineBoolean(value, 31, this.columnBreakBefore);
    // The final field is added with no trailing multiply by 31, matching the other records in this
    // package.
    return value + Boolean.hashCode(this.columnBreakAfter);
  }

  @Override
  public String toString() {
    return "DocxParagraph(runs=" + this.runs + ", alignment=" + this.alignment + ", justify=" + this.justify + ", spaceBeforePt=" + this.spaceBeforePt + ", spaceAfterPt=" + this.spaceAfterPt + ", lineSpacingMultiplier=" + this.lineSpacingMultiplier + ", exactLineHeightPt=" + this.exactLineHeightPt + ", firstLineIndentPt=" + this.firstLineIndentPt + ", hangingIndentPt=" + this.hangingIndentPt + ", leftIndentPt=" + this.leftIndentPt + ", rightIndentPt=" + this.rightIndentPt + ", defaultFontSizePt=" + this.defaultFontSizePt + ", defaultBold=" + this.defaultBold + ", defaultItalic=" + this.defaultItalic + ", defaultColor=" + this.defaultColor + ", defaultFontHint=" + this.defaultFontHint + ", defaultAsciiFontHint=" + this.defaultAsciiFontHint + ", snapToGrid=" + this.snapToGrid + ", bgColor=" + this.bgColor + ", borders=" + this.borders + ", pageBreakBefore=" + this.pageBreakBefore + ", columnBreakBefore=" + this.columnBreakBefore + ", columnBreakAfter=" + this.columnBreakAfter + ")";
  }

  // Set bits of defaultsMask replace the matching argument with its default value.
  public DocxParagraph(List runs, float spaceBeforePt, float spaceAfterPt, float defaultFontSizePt, boolean defaultBold, boolean pageBreakBefore, int defaultsMask) {
    // Mask bits used here: 0x8 zeroes spaceBeforePt, 0x10 zeroes spaceAfterPt, 0x800 sets
    // defaultFontSizePt to 10.5, 0x1000 clears defaultBold and 0x100000 clears pageBreakBefore.
    // runs is always passed through. Example: mask 0x808 with spaceBeforePt 6 and size 12 gives
    // spaceBeforePt 0 and size 10.5, while spaceAfterPt and bold keep the passed values. Every
    // other field is fixed: ALIGN_NORMAL, no justify, line spacing 1.08, no exact height, zero
    // indents, not italic, no font hints or background, snapToGrid true, a fresh BoxBorders and no
    // column breaks.
    this(runs, Layout.Alignment.ALIGN_NORMAL, false, (defaultsMask & 8) != 0 ? 0.0f : spaceBeforePt, (defaultsMask & 0x10) != 0 ? 0.0f : spaceAfterPt, 1.08f, null, 0.0f, 0.0f, 0.0f, 0.0f, (defaultsMask & 0x800) != 0 ? 10.5f : defaultFontSizePt, (defaultsMask & 0x1000) != 0 ? false : defaultBold, false, -16777216, null, null, true, null, new BoxBorders(), (defaultsMask & 0x100000) != 0 ? false : pageBreakBefore, false, false);
  }
}
