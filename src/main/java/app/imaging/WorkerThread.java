package app.imaging;

/**
 * Marker type for the engine's pool threads. Code that would split work into pool tasks checks for
 * it and runs serially instead, so a pool thread never waits on tasks queued behind it.
 * RenderThread, the pipeline pool's thread, is one too.
 */
public class WorkerThread extends Thread {
    public WorkerThread(Runnable r, String name) {
        super(r, name);
    }
}
