package app.activation;

/**
 * Told when a licence restore has found and applied this device's membership (RestoreTokens,
 * RestoreResultAction, RestoreSuccessAction).
 */
public interface RestoreCallback {
    void onRestored();
}
