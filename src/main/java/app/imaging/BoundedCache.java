/*
 * Keeps a LinkedHashMap keyed by String whose value type and eviction rule depend on the kind
 * field. Kind 0 holds EncodedPage values and keeps at most 24 entries. Kind 1 holds BitmapRenderer
 * values, capped at 1 or 2 depending on DocumentEnhancer.lowMemory. Any other kind holds
 * NativePageSourceInfo values, capped at 20. The lookup and removal overrides answer false or null
 * for a key (or value) of the wrong type instead of touching the map, and LinkedHashMap calls
 * removeEldestEntry after each insertion to enforce the caps.
 */
package app.imaging;

import app.convert.NativePageSourceInfo;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BoundedCache extends LinkedHashMap {
    /**
     * Picks the value type and the size cap: 0, 1, or any other value, which takes the default
     * branch.
     */
    public final int kind;

    public BoundedCache(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
        super(initialCapacity, loadFactor, accessOrder);
        this.kind = kind;
    }

    /**
     * Every kind behaves the same here: a non-String key answers false without a lookup.
     */
    @Override
    public final boolean containsKey(Object object) {
        switch (this.kind) {
            case 0:
                return object instanceof String ? super.containsKey((String) object) : false;
            case 1:
                return object instanceof String ? super.containsKey((String) object) : false;
            default:
                return object instanceof String ? super.containsKey((String) object) : false;
        }
    }

    /**
     * The value must be an instance of the kind's value type, otherwise the answer is false
     * without a scan.
     */
    @Override
    public final boolean containsValue(Object object) {
        switch (this.kind) {
            case 0:
                return object instanceof EncodedPage ? super.containsValue((EncodedPage) object) : false;
            case 1:
                return object instanceof BitmapRenderer ? super.containsValue((BitmapRenderer) object) : false;
            default:
                return object instanceof NativePageSourceInfo ? super.containsValue((NativePageSourceInfo) object) : false;
        }
    }

    @Override
    public final Object get(Object object) {
        switch (this.kind) {
            case 0:
                return object instanceof String ? (EncodedPage) super.get((String) object) : null;
            case 1:
                return object instanceof String ? (BitmapRenderer) super.get((String) object) : null;
            default:
                return object instanceof String ? (NativePageSourceInfo) super.get((String) object) : null;
        }
    }

    /**
     * A non-String key returns object2 unchanged. With a String key, object2 is cast to the kind's
     * value type before the lookup, so a non-null default of another type throws
     * ClassCastException.
     */
    @Override
    public final Object getOrDefault(Object object, Object object2) {
        switch (this.kind) {
            case 0:
                return object instanceof String ? (EncodedPage) super.getOrDefault((String) object, (EncodedPage) object2) : object2;
            case 1:
                return object instanceof String ? (BitmapRenderer) super.getOrDefault((String) object, (BitmapRenderer) object2) : object2;
            default:
                return object instanceof String ? (NativePageSourceInfo) super.getOrDefault((String) object, (NativePageSourceInfo) object2) : object2;
        }
    }

    @Override
    public final Object remove(Object object) {
        switch (this.kind) {
            case 0:
                return object instanceof String ? (EncodedPage) super.remove((String) object) : null;
            case 1:
                return object instanceof String ? (BitmapRenderer) super.remove((String) object) : null;
            default:
                return object instanceof String ? (NativePageSourceInfo) super.remove((String) object) : null;
        }
    }

    /**
     * LinkedHashMap calls this after a put and drops the eldest entry when it returns true.
     * Example for kind 0: the 25th insertion gives size 25 > 24, so the eldest entry goes and the
     * size is back to 24. For kind 1 the cap is read on every insertion, and only one entry is
     * removed each time. A map holding 2 entries therefore stays at 2 after lowMemory turns true.
     */
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        switch (this.kind) {
            case 0:
                return super.size() > 24;
            case 1:
                return super.size() > (DocumentEnhancer.lowMemory ? 1 : 2);
            default:
                if (super.size() <= 20) {
                    return false;
                }
                // Temporary native source files are deleted when their entry is evicted.
                NativePageSourceInfo nativePageSourceInfo = entry != null ? (NativePageSourceInfo) entry.getValue() : null;
                File file = nativePageSourceInfo != null ? nativePageSourceInfo.imageFile : null;
                if (file != null) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // Only files whose name carries this prefix are deleted, so other image files
                    // outlive their evicted entry. A false return or an exception from delete is
                    // ignored.
                    if (StringsKt.startsWith(name, "ai_native_src_", false)) {
                        try {
                            file.delete();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // The entry is evicted whether or not a file was deleted.
                return true;
        }
    }

    /**
     * Removes the entry only when the key is a String, the value has the kind's type, and the
     * current mapping equals that value.
     */
    @Override
    public final boolean remove(Object object, Object object2) {
        switch (this.kind) {
            case 0:
                return object instanceof String && object2 instanceof EncodedPage ? super.remove((String) object, (EncodedPage) object2) : false;
            case 1:
                return object instanceof String && object2 instanceof BitmapRenderer ? super.remove((String) object, (BitmapRenderer) object2) : false;
            default:
                return object instanceof String && object2 instanceof NativePageSourceInfo ? super.remove((String) object, (NativePageSourceInfo) object2) : false;
        }
    }
}
