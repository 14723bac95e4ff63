package app.convert;

/**
 * Scratch rows one super-resolution worker reuses for its 3 x 3 convolutions: the im2col patch
 * (channels x 9 rows of one tile row with its halo) and four accumulator rows. Larger tiles get
 * their own arrays.
 */
public final class ActivityHelper {
    private static final int ROW = 80 + 2 * 8;

    public final float[] patch;
    public final float[] acc0;
    public final float[] acc1;
    public final float[] acc2;
    public final float[] acc3;

    public ActivityHelper(int channels) {
        this.patch = new float[Math.max(1, channels) * 9 * ROW];
        this.acc0 = new float[ROW];
        this.acc1 = new float[ROW];
        this.acc2 = new float[ROW];
        this.acc3 = new float[ROW];
    }
}
