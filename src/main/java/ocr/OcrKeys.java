package ocr;

import java.util.ArrayList;

/** The recognition keys file (models/ocr_keys_v1.txt, UTF-8): one key per line. */
public final class OcrKeys {
    private OcrKeys() {
    }

    /**
     * The file's keys in order: one per line, a trailing carriage return dropped, empty lines
     * skipped (a key may itself be a space).
     */
    public static ArrayList splitToList(String text) {
        ArrayList keys = new ArrayList();
        for (String line : text.split("\n", -1)) {
            String key = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
