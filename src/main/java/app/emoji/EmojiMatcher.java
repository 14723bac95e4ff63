/*
 * Walks a MetadataRepo.Node trie one codepoint at a time to match emoji sequences.
 * processCodepoint returns 1 when no match is in progress and 2 while a match is growing. It
 * returns 3 when the codepoint ends a complete match, and the matched node is then in pendingNode.
 * reset puts the walk back at the root. lastCodepoint keeps the previous input for
 * isVariationSequenceValid.
 */
package app.emoji;
import androidx.emoji2.text.MetadataRepo;

import androidx.emoji2.text.flatbuffer.Table;

import java.nio.ByteBuffer;

public final class EmojiMatcher {
    public MetadataRepo.Node current;
    public int lastCodepoint;
    public MetadataRepo.Node pendingNode;
    public int repeatCount;

    public final MetadataRepo.Node root;
    public int state = 1;

    public EmojiMatcher(MetadataRepo.Node mtNode) {
        this.root = mtNode;
        this.current = mtNode;
    }

    public final int processCodepoint(int codePoint) {
        MetadataRepo.Node nextRoot;
        if (this.current.children == null) {
            nextRoot = null;
        } else {
            nextRoot = (MetadataRepo.Node) this.current.children.get(codePoint);
        }
        int resultState = 1;
        // Outside a match, a codepoint that is a child of the current node starts one; anything
        // else resets.
        if (this.state != 2) {
            if (nextRoot == null) {
                reset();
                resultState = 1;
            } else {
                resultState = 2;
                this.state = 2;
                this.current = nextRoot;
                this.repeatCount = 1;
            }
        } else if (nextRoot != null) {
            this.current = nextRoot;
            this.repeatCount += 1;
            resultState = 2;
        } else if (codePoint == 65038) {
            reset();
        } else if (codePoint != 65039) {
            if (this.current.entry == null) {
                reset();
            } else {
                int i = this.repeatCount;
                // A match of one codepoint must pass isVariationSequenceValid; longer matches are
                // accepted directly.
                if (i == 1) {
                    if (!isVariationSequenceValid()) {
                        reset();
                    } else {
                        MetadataRepo.Node metadataNode = this.current;
                        reset();
                        // The codepoint that ended the match is not part of it: pendingNode is the
                        // node reached before it, and the matcher is already back at the root.
                        resultState = 3;
                        this.pendingNode = metadataNode;
                    }
                } else {
                    MetadataRepo.Node metadataNode2 = this.current;
                    reset();
                    resultState = 3;
                    this.pendingNode = metadataNode2;
                }
            }
        } else {
            // 65039 (U+FEFF is not meant; this is U+FE0F) with no child keeps the match going
            // without moving in the trie.
            resultState = 2;
        }
        // This is set after the decision, so during the next call it still holds the previous
        // codepoint.
        this.lastCodepoint = codePoint;
        return resultState;
    }

    public final void reset() {
        this.state = 1;
        this.current = this.root;
        this.repeatCount = 0;
    }

    public final boolean isVariationSequenceValid() {
        Table reader = this.current.entry.getReader();
        int a = reader.fieldOffset(6);
        // If the field at vtable offset 6 is absent or holds 0, a one-codepoint match counts only
        // when the previous codepoint was 65039; otherwise it always counts.
        if (a == 0 || ((ByteBuffer) reader.buffer).get(a + reader.position) == 0) {
            return this.lastCodepoint == 65039;
        }
        return true;
    }
}
