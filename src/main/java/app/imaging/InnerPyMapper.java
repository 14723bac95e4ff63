/*
 * Kotlin function object that maps a string through OcrReconstructor.mapInnerPy with a boolean
 * fixed at construction.
 */
package app.imaging;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/*
 * mapInnerPy関数への参照
 */
public final class InnerPyMapper extends FunctionReferenceImpl implements Function1 {
    public final boolean inner;

    public InnerPyMapper(boolean inner) {
        // The arity 1 and the name and signature strings describe the referenced function to
        // Kotlin's reflection and toString.
        super(1, Intrinsics.Kotlin.class, "mapInnerPy",
            "reconstructInPlace$reconstructSingleLine$mapInnerPy(ZLjava/lang/String;)Ljava/lang/String;", 0);
        this.inner = inner;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return OcrReconstructor.mapInnerPy(str, this.inner);
    }
}
