/*
 * Gives each thread its own RenderScratch, built on that thread's first get() and also added to
 * the engine's pool list.
 */
package app.imaging;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RenderScratchLocal extends ThreadLocal {
    public final TextBitmapRenderer engine;

    public RenderScratchLocal(TextBitmapRenderer engineHandle) {
        this.engine = engineHandle;
    }

    @Override
    public final Object initialValue() {
        RenderScratch renderScratch = new RenderScratch();
        ((CopyOnWriteArrayList) this.engine.pool).add(renderScratch);
        return renderScratch;
    }
}
