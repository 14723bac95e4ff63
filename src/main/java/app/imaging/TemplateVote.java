/*
 * Pairs a ScoreGrid template with a vote count, a minimum vote count, an enabled flag, positions,
 * a font label and a rank; only the template and the font label are null-checked, so positions may
 * be null.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;

public final class TemplateVote {

    public final int[] positions;
    public final String voteFont;
    public final int rank;
    public final ScoreGrid tmpl;
    public final int voteCount;
    public final int minVotes;
    public final boolean enabled;

    public TemplateVote(ScoreGrid tmpl, int voteCount, int minVotes, boolean enabled, int[] positions, String voteFont,
            int rank) {
        Intrinsics.checkNotNullParameter(tmpl, "tmpl");
        Intrinsics.checkNotNullParameter(voteFont, "voteFont");
        this.tmpl = tmpl;
        this.voteCount = voteCount;
        this.minVotes = minVotes;
        this.enabled = enabled;
        this.positions = positions;
        this.voteFont = voteFont;
        this.rank = rank;
    }
}
