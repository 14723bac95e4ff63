/*
 * Immutable holder of a float buffer tagged with batch, channel, height and width sizes. The
 * buffer is kept by reference, and its length is not checked against the product of those sizes.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;

public final class Tensor {
  public final int batch;
  public final int channels;
  public final int height;
  public final int width;
  public final float[] data;

  /**
   * Single-batch shortcut that sets batch to 1. Its argument order differs from the full
   * constructor: data comes second, between channels and height.
   */
  public Tensor(int channels, float[] data, int height, int width) {
    this(1, channels, height, width, data);
  }

  public Tensor(int batch, int channels, int height, int width, float[] data) {
    Intrinsics.checkNotNullParameter(data, "data");
    this.batch = batch;
    this.channels = channels;
    this.height = height;
    this.width = width;
    this.data = data;
  }
}
