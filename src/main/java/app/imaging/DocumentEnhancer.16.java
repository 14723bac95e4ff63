package app.imaging;

public final class DocumentEnhancer {

    // Throws any Throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged.
        throw (T) thrown;
    }
}
