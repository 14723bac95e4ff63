/*
 * Adapts one of four Function2 implementations to java.util.function.BiFunction, casting the
 * function to the class chosen by kind and its result to DiscoveredPrinter; a kind that does not
 * match the stored function's class fails with ClassCastException.
 */
package app.printer;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

public final class ResultBiFunction implements BiFunction {
    public final int kind;
    public final Function2 function;

    public ResultBiFunction(Function2 function2, int i) {
        this.kind = i;
        this.function = function2;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return (DiscoveredPrinter) ((PrinterUiAction) this.function).invoke(obj, obj2);
            case 1:
                return (DiscoveredPrinter) ((PrinterStateMerger) this.function).invoke(obj, obj2);
            case 2:
                return (DiscoveredPrinter) ((PrinterStateBuilder) this.function).invoke(obj, obj2);
            default:
                return (DiscoveredPrinter) ((PrinterRequestBuilder) this.function).invoke(obj, obj2);
        }
    }
}
