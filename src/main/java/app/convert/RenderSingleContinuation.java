package app.convert;

/**
 * Holds the suspended state of A3PdfConverter.renderSingle.
 */
public final class RenderSingleContinuation extends f1.c_2 {

    public w1.v_2 L$0;
    public Object result;
    public int label;

    public RenderSingleContinuation(d1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object o(Object result) {
        this.result = result;
        // The sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        return A3PdfConverter.renderSingle(null, false, this);
    }

}
