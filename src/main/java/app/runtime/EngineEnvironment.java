package app.runtime;

/**
 * The engine's process-wide environment, published once in RenderingEnvironment.current by
 * DocumentEnhancer.initialize (an existing one is kept). kind records which environment was set up.
 */
public final class EngineEnvironment {
    public final int kind;

    public EngineEnvironment(int kind) {
        this.kind = kind;
    }
}
