package app.convert;

import java.util.concurrent.CancellationException;

public final class BackgroundPreload implements n1.a_2 {
    public final boolean background;
    public final d1.i session;

    public BackgroundPreload(d1.i session, boolean background) {
        this.session = session;
        this.background = background;
    }

    // Stops if cancelled; background work also yields while a foreground preview is active.
    @Override
    public final Object b() {
        w1.y_2.i(this.session);
        // Foreground work (background false) never yields. A background preload throws as soon as
        // any preview is active, and this is checked on every call.
        if (this.background && PdfPageRenderer.activeForegroundPreviews.get() > 0) {
            throw new CancellationException("Yield background preload to foreground preview");
        }
        return Z0.j_2.a;
    }
}
