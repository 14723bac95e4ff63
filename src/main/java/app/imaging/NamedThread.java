/*
 * Thread that runs the given task under the given name.
 */
package app.imaging;

public final class NamedThread extends Thread {
    public NamedThread(final Runnable task, final String name) {
        super(task, name);
    }
}
