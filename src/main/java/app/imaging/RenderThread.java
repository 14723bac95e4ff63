/*
 * Marks worker threads so render keeps its downsampling serial on them.
 */
package app.imaging;

public class RenderThread extends WorkerThread {
    public RenderThread(java.lang.Runnable r, java.lang.String name) {
        super(r, name);
    }
}
