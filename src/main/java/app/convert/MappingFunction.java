package app.convert;

import com.zallevex.brotherprint.ui.MainActivity;

public final class MappingFunction implements n1.l_2 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object h(Object obj) {
        // Cases 2 and 3 behave the same: they turn a zero-based index into a one-based string, so
        // 0 becomes "1". Case 1 is true only for a non-empty string. The default case returns null
        // when the item is not a w1.s_2.
        switch (this.kind) {
            case 0:
                String it = (String) obj;
                return v1.h.L0(it).toString();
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
                d1.g_2 item = (d1.g_2) obj;
                return item instanceof w1.s_2 ? (w1.s_2) item : null;
        }
    }
}
