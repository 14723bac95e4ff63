package testsupport;

/**
 * A setting (system property) as the test run gave it; the build points every host the app names
 * at loopback, and a test that changes one puts it back with {@link #restore()}.
 */
public final class SavedSetting {
    private final String key;
    private final String saved;

    public SavedSetting(String key) {
        this.key = key;
        this.saved = System.getProperty(key);
    }

    public void restore() {
        if (saved == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, saved);
        }
    }
}
