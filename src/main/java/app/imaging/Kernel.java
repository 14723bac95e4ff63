package app.imaging;

/**
 * Raw model output held before the final softmax: rows of logits (one row per time step or cell),
 * turned into probabilities a band of rows at a time by PreviewLayoutParams kind 2.
 */
public final class Kernel {
    public final float[] logits;

    public Kernel(float[] logits) {
        this.logits = logits;
    }
}
