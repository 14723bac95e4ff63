package app.convert;

/** Where the super-resolution model stands: not looked for yet, loaded, or not available. */
public enum EngineState {
    NOT_LOADED,
    READY,
    UNAVAILABLE
}
