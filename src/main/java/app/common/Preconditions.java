package app.common;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clean-up and display of the codes the licence screens take: card and activation codes
 * (normalizeCode), 10-hex invite codes (normalizeInviteCode) and the 10-hex device code shown to
 * the user (formatDeviceCode).
 */
public final class Preconditions {
    private static final Pattern EMBEDDED_CODE = Pattern.compile("(?i)(?:XY|HE1)-\\S+");
    private static final Pattern INVITE_PARAM = Pattern.compile("INV=([0-9A-F]{10})(?![0-9A-F])");
    private static final Pattern INVITE_WORD = Pattern.compile("(?<![0-9A-Z])([0-9A-F]{10})(?![0-9A-Z])");

    private Preconditions() {
    }

    /**
     * A typed or pasted card / activation code: full-width characters become ASCII, dash look-alikes
     * become '-', and a code starting "XY-" or "HE1-" inside longer text (a pasted marketplace
     * message) is taken out of it; otherwise all whitespace is dropped. Letter case is kept, since
     * an activation code is the token itself.
     */
    public static String normalizeCode(String raw) {
        String s = toHalfWidth(raw == null ? "" : raw).trim();
        Matcher m = EMBEDDED_CODE.matcher(s);
        if (m.find()) {
            return m.group();
        }
        return s.replaceAll("\\s+", "");
    }

    /**
     * A 10-hex invite code in upper case, or null when there is none. With findInText the code may
     * sit inside a promotion text (its link's "inv=" parameter first, else a lone 10-hex word);
     * without it the whole input, spaces and dashes aside, must be the code.
     */
    public static String normalizeInviteCode(String raw, boolean findInText) {
        if (raw == null) {
            return null;
        }
        String s = toHalfWidth(raw).toUpperCase(Locale.US);
        if (findInText) {
            Matcher param = INVITE_PARAM.matcher(s);
            if (param.find()) {
                return param.group(1);
            }
            Matcher word = INVITE_WORD.matcher(s);
            return word.find() ? word.group(1) : null;
        }
        String compact = s.replaceAll("[\\s-]", "");
        return compact.matches("[0-9A-F]{10}") ? compact : null;
    }

    /** A 10-character device or invite code as two groups of five ("ABCDE-12345"); other text as is. */
    public static String formatDeviceCode(String code) {
        if (code == null) {
            return "";
        }
        return code.length() == 10 ? code.substring(0, 5) + "-" + code.substring(5) : code;
    }

    private static String toHalfWidth(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u3000') {
                c = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            }
            if (c == '\u2010' || c == '\u2013' || c == '\u2014' || c == '\u2212') {
                c = '-';
            }
            out.append(c);
        }
        return out.toString();
    }
}
