/*
 * Holds a named list of layers with a root name and a reference-count map. From the layer ops it
 * derives a depth value clamped to a fixed range. release lets a caller count down uses of named
 * tensors in maps the caller owns, removing one use per call.
 */
package app.convert;

import java.util.ArrayList;
import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class LayerGraph {
  public final String name;
  public final String rootName;
  public final ArrayList<LayerNode> layers;
  public final HashMap refCounts;
  public final int channels;
  public final int depth;

  public LayerGraph(String name, String rootName, ArrayList<LayerNode> layers, HashMap refCounts, int channels) {
    this.name = name;
    this.rootName = rootName;
    this.layers = layers;
    this.refCounts = refCounts;
    this.channels = channels;
    boolean empty = layers.isEmpty();
    int count = 0;
    if (!empty) {
      // Counts the Conv and MaxPool layers.
      for (LayerNode layer : layers) {
        // Only layers whose opType is Conv or MaxPool add to count. The ++count < 0 test catches
        // int wraparound and throws instead of continuing with a negative total.
        if ((layer.opType.equals("Conv") || layer.opType.equals("MaxPool")) && ++count < 0) {
          CollectionsKt.throwCountOverflow();
          throw null;
        }
      }
    }
    // depth is count + 1 clamped to the range 4 to 8. For example, 2 such layers give 3, raised to
    // 4; 5 give 6; 10 give 11, capped at 8. An empty layer list gives 4.
    this.depth = RangesKt.coerceIn(count + 1, 4, 8);
  }

  public final void release(String name, HashMap remainingRefs, HashMap tensors) {
    Integer val = (Integer)remainingRefs.get(name);
    if (val != null) {
      int remaining = val;
      // With one use or fewer left, the name's entry is dropped from remainingRefs. Its tensor is
      // then removed only when the name is not rootName and is not a key of refCounts, so those
      // tensors stay in the map. A name missing from remainingRefs leaves both maps untouched.
      if (remaining <= 1) {
        remainingRefs.remove(name);
        if (!Intrinsics.areEqual(name, this.rootName)) {
          if (!this.refCounts.containsKey(name)) {
            tensors.remove(name);
            return;
          }
        }
      } else {
        // Otherwise the decremented count is stored and the tensor is kept; for example, 3 becomes
        // 2.
        remainingRefs.put(name, remaining - 1);
      }
    }
  }
}
