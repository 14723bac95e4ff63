package app.convert;

/**
 * The imaging engine's environment, made once by DocumentEnhancer.initialize and kept for the
 * process.
 */
public final class RenderingEnvironment {
    public static app.runtime.EngineEnvironment current;

    private RenderingEnvironment() {
    }
}
