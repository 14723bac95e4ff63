/*
 * Comparator over Integer indices into a list of LineBox entries, ordering lines by a per-line
 * score in descending order, since B's score is always the first argument to compareValues. kind 0
 * scores a line by its single-character CJK tokens with probability of at least 0.88. Any other
 * kind scores by box width, token count and whether a Latin letter or "(" appears. Both scores are
 * recomputed on every comparison.
 */
package app.imaging;

import app.printing.PrinterUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class LineOrderComparator implements Comparator {
    public final int kind;

    public final ArrayList lines;

    public LineOrderComparator(int kind, ArrayList lines) {
        this.kind = kind;
        this.lines = lines;
    }

    @Override
    public final int compare(Object a, Object b) {
        final ArrayList arrayList = this.lines;
        switch (this.kind) {
            case 0: {
                // Lines with more confident single CJK characters sort first.
                List itemsB = ((LineBox) arrayList.get(((Number) b).intValue())).items;
                int countB = 0;
                Iterator itB = itemsB.iterator();
                while (itB.hasNext()) {
                    DecodedToken token = (DecodedToken) itB.next();
                    if (token.character.length() == 1) {
                        // The counter rises only for matching tokens, and the < 0 test catches int
                        // wraparound after the increment.
                        if (PrinterUtils.isCjkChar(token.character.charAt(0)) && token.probability >= 0.88f && ++countB < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
                Integer valueOf = countB;
                List itemsA = ((LineBox) arrayList.get(((Number) a).intValue())).items;
                int countA = 0;
                Iterator itA = itemsA.iterator();
                while (itA.hasNext()) {
                    DecodedToken token = (DecodedToken) itA.next();
                    if (token.character.length() == 1) {
                        if (PrinterUtils.isCjkChar(token.character.charAt(0)) && token.probability >= 0.88f && ++countA < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
                // Passing B's count first makes lines with more matches sort earlier.
                return ComparisonsKt.compareValues(valueOf, Integer.valueOf(countA));
            }
            default: {
                // Longer, wider lines and lines with a Latin letter or "(" sort first.
                LineBox lineB = (LineBox) arrayList.get(((Number) b).intValue());
                int flagB = 0;
                Iterator itB = lineB.items.iterator();
                while (itB.hasNext()) {
                    String half = PrinterUtils.toHalfWidth(((DecodedToken) itB.next()).character);
                    // Tokens are converted to half width first, so full-width letters and
                    // parentheses also set the flag, and the loop stops at the first hit.
                    if (half.length() == 1 && (PrinterUtils.isAsciiLetter(half.charAt(0)) || half.equals("("))) {
                        flagB = 1;
                        break;
                    }
                }
                int sizeScoreB = lineB.items.size() * 12;
                TextBox boxB = lineB.box;
                // Score is box width / 8 (integer division) plus 12 per token plus 240 for the
                // flag. For example, a 400-pixel box with 10 tokens and a letter scores 50 + 120 +
                // 240 = 410.
                Integer valueB = (boxB.x1 - boxB.x0) / 8 + sizeScoreB + (flagB != 0 ? 240 : 0);
                LineBox lineA = (LineBox) arrayList.get(((Number) a).intValue());
                int flagA = 0;
                Iterator itA = lineA.items.iterator();
                while (itA.hasNext()) {
                    String half2 = PrinterUtils.toHalfWidth(((DecodedToken) itA.next()).character);
                    if (half2.length() == 1 && (PrinterUtils.isAsciiLetter(half2.charAt(0)) || half2.equals("("))) {
                        flagA = 1;
                        break;
                    }
                }
                int sizeScoreA = lineA.items.size() * 12;
                TextBox boxA = lineA.box;
                // With B's score first, a higher score sorts earlier; equal scores compare as 0.
                return ComparisonsKt.compareValues(valueB, (boxA.x1 - boxA.x0) / 8 + sizeScoreA + (flagA != 0 ? 240 : 0));
            }
        }
    }
}
