package app.imaging;

/**
 * A thread of the pipeline pool ("HawkeyeDocPipe"). Being a RenderThread (and so a WorkerThread),
 * work already running on it is never split into more pool tasks.
 */
public final class PipelineThread extends RenderThread {
    public PipelineThread(Runnable r, String name) {
        super(r, name);
    }
}
