package app.convert;

import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineDispatcher;

public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Cases 2 and 3 behave the same: they turn a zero-based index into a one-based string, so
        // 0 becomes "1". Case 1 is true only for a non-empty string. The default case returns null
        // when the item is not a CoroutineDispatcher.
        switch (this.kind) {
            case 0:
                String it = (String) obj;
                return StringsKt.trim(it).toString();
            case 1:
                String it2 = (String) obj;
                return Boolean.valueOf(it2.length() > 0);
            case 2:
                int i = ((Integer) obj).intValue();
                boolean bool = MainActivity.crashReportingStarted;
                return String.valueOf(i + 1);
            case 3:
                int i2 = ((Integer) obj).intValue();
                boolean bool2 = MainActivity.crashReportingStarted;
                return String.valueOf(i2 + 1);
            default:
                CoroutineContext.Element item = (CoroutineContext.Element) obj;
                return item instanceof CoroutineDispatcher ? (CoroutineDispatcher) item : null;
        }
    }
}
