/*
 * Kotlin no-argument callback that returns Unit while work may continue and otherwise throws. It
 * throws first if the job in session is cancelled, then, only when background is true, if the
 * shared PdfRenderer2.backgroundCount is above zero. Both exits throw CancellationException, which
 * coroutines treat as cancellation rather than failure.
 */
package app.convert;

import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.JobKt;

public final class BackgroundPreload implements Function0 {
    public final boolean background;
    public final CoroutineContext session;

    public BackgroundPreload(CoroutineContext session, boolean background) {
        this.session = session;
        this.background = background;
    }

    // Stops if cancelled; background work also yields while a foreground preview is active.
    @Override
    public final Object invoke() {
        JobKt.ensureActive(this.session);
        // The counter is read on every call, so a background task stops at its next check once the
        // count rises; foreground tasks never look at it.
        if (this.background && PdfRenderer2.backgroundCount.get() > 0) {
            throw new CancellationException("Yield background preload to foreground preview");
        }
        return Unit.INSTANCE;
    }
}
