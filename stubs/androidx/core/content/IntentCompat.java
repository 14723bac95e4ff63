// Stand-in for androidx.core.content.IntentCompat (core, AAR-only, not on Maven Central), built on
// android.content.Intent, with only the members the app calls.
package androidx.core.content;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import java.util.ArrayList;

public final class IntentCompat {
    private IntentCompat() {
    }

    /** The extra if it is an instance of clazz, else null. */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T> T getParcelableExtra(Intent in, String name, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= 34) return in.getParcelableExtra(name, clazz);
        Parcelable extra = in.getParcelableExtra(name);
        return clazz.isInstance(extra) ? (T) extra : null;
    }

    /** The list extra if every element is an instance of clazz, else null. */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T> ArrayList<T> getParcelableArrayListExtra(Intent in, String name, Class<? extends T> clazz) {
        if (Build.VERSION.SDK_INT >= 34) return (ArrayList<T>) in.getParcelableArrayListExtra(name, clazz);
        ArrayList<Parcelable> list = in.getParcelableArrayListExtra(name);
        if (list == null) return null;
        for (Parcelable item : list) {
            if (item != null && !clazz.isInstance(item)) return null;
        }
        return (ArrayList<T>) (ArrayList<?>) list;
    }
}
