package app.convert;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Holds the locals of A3PdfConverter.renderExport across suspension points.
 */
public final class RenderExportContinuation extends f1.c_2 {

    public ArrayList L$0;
    public o1.p_2 L$1;
    public RenderOptions L$2;
    public Uri L$3;
    public String L$4;
    public w1.v_2 L$5;
    public boolean Z$0;
    public int I$0;
    public Object result;
    public int label;

    public RenderExportContinuation(d1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object o(Object result) {
        this.result = result;
        // The sign bit marks a resumed call; renderExport reads its state from this object, not
        // from the arguments.
        this.label |= Integer.MIN_VALUE;
        return A3PdfConverter.renderExport(null, null, null, null, null, null, false, false, 0, this);
    }

}
