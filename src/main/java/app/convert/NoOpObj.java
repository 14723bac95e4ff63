/*
 * A single shared CacheListener with no fields, reached through INSTANCE.
 */
package app.convert;

public final class NoOpObj extends CacheListener {
    public static final NoOpObj INSTANCE = new NoOpObj();
}
