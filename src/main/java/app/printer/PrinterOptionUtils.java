/*
 * Turns a chosen paper source (ScaleMode) and output bin (MediaSizeMode) into printer-facing
 * forms: PCL escape strings, PJL SET lines, keywords matched against what a printer reports,
 * numeric source codes and display labels. Device model strings are sorted by three regexes, and
 * the result changes tray numbers and PJL variable names. The resolve methods pick one keyword
 * from a printer's supported list. They try an explicit value first, then a fixed candidate list
 * for the option, then reverse parsing through PrinterUtils, and last a fixed default.
 * parseKeywordList and joinUniqueKeywords turn comma-separated keyword text into a list and back,
 * dropping case-insensitive duplicates.
 */
package app.printer;

import app.printing.PrinterUtils;
import kotlin.collections.CollectionsKt;
import app.util.HashUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Every member shown is static, so no state carries over between calls. Many switches key on enum
 * ordinals, so reordering the ScaleMode or MediaSizeMode constants silently changes every mapping
 * below.
 */
public abstract class PrinterOptionUtils {

    // Model name patterns used to pick vendor-specific tray and bin codes.
    public static final Regex XEROX_PATTERN = new Regex("(?i)\\b(?:xerox|fuji|fujifilm|docuprint|apeos|apeosport|versalink|altalink|phaser|workcentre)\\b");
    /**
     * Matches a dcp, mfc or hl prefix, an optional dash or spaces, an optional l, then a 5, 6, 8
     * or 9 followed by two or three more digits and any letters or digits up to a word boundary.
     * MP_TRAY_MODEL_PATTERN refers to this same instance, so editing it changes both.
     */
    public static final Regex BROTHER_PATTERN = new Regex("(?i)\\b(?:dcp|mfc|hl)[-\\s]*l?[5689]\\d{2,3}[a-z0-9]*\\b");
    /**
     * Case-insensitive whole-word match; in both builders a model matching XEROX_PATTERN is
     * checked first and wins over this one.
     */
    public static final Regex HP_PATTERN = new Regex("(?i)\\b(?:hp|hewlett|laserjet|officejet|deskjet|pagewide)\\b");

    // Builds the PCL escape sequences: ESC &l#H selects the paper source, ESC &l#G the output bin.
    public static String buildPclTrayCommand(ScaleMode paperSource, MediaSizeMode outputBin, String deviceModel, String feedDirectionRaw) {
        Integer num;
        Integer binNum = null;
        Intrinsics.checkNotNullParameter(paperSource, "paperSource");
        Intrinsics.checkNotNullParameter(outputBin, "outputBin");
        // With both options on their automatic values, no escape is emitted at all, not even a
        // default source or bin.
        if (paperSource == ScaleMode.AUTO && outputBin == MediaSizeMode.AUTO_DEFAULT) {
            return "";
        }
        boolean isXerox = XEROX_PATTERN.containsMatchIn(deviceModel);
        boolean isHp = HP_PATTERN.containsMatchIn(deviceModel);
        boolean isBrother = BROTHER_PATTERN.containsMatchIn(deviceModel);
        // A null feed direction becomes "" after trimming and lowercasing, so only the exact words
        // manual or manual-feed count as manual; it matters only to Brother-pattern models in
        // ordinal 1.
        String lowerCase = feedDirectionRaw != null ? StringsKt.trim(feedDirectionRaw).toString().toLowerCase(Locale.ROOT) : null;
        if (lowerCase == null) {
            lowerCase = "";
        }
        boolean isManual = lowerCase.equals("manual") || lowerCase.equals("manual-feed");
        // Ordinal 0 leaves num null, so no source escape is written. For ordinal 2 and a model
        // matching only HP_PATTERN the result is 4, giving ESC &l4H; a model that matches no
        // pattern gets 8.
        switch (paperSource.ordinal()) {
            case 0:
                num = null;
                break;
            case 1:
                // The Xerox check runs before the Brother one, so a model string matching both
                // patterns gets 2. Only a Brother model with a non-manual feed direction gets 8.
                if (isXerox) {
                    num = 2;
                } else if (isBrother && !isManual) {
                    num = 8;
                } else {
                    num = 2;
                }
                break;
            case 2:
                num = isXerox ? 2 : (isHp ? 4 : 8);
                break;
            case 3:
                num = 1;
                break;
            case 4:
                // HP models move these two ordinals up by one slot: ordinal 4 gives 5 instead of
                // 4, and ordinal 5 gives 8 instead of 5.
                num = Integer.valueOf(isHp ? 5 : 4);
                break;
            case 5:
                num = Integer.valueOf(isHp ? 8 : 5);
                break;
            case 6:
                num = 2;
                break;
            case 7:
                num = 6;
                break;
            case 8:
                num = 2;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Ordinals 2 and 3 both give bin 2, and 4 and 5 both give bin 3. Ordinal 0 gives no bin
        // escape.
        switch (outputBin.ordinal()) {
            case 1:
                binNum = 1;
                break;
            case 2:
                binNum = 2;
                break;
            case 3:
                binNum = 2;
                break;
            case 4:
                binNum = 3;
                break;
            case 5:
                binNum = 3;
                break;
            case 0:
                binNum = null;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        StringBuilder sb = new StringBuilder();
        // The source escape always comes before the bin escape. Each is added only when its code
        // is non-null, so the result may hold one, two or no sequences.
        if (num != null) {
            sb.append("\u001b&l" + num + "H");
        }
        if (binNum != null) {
            sb.append("\u001b&l" + binNum + "G");
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Writes PJL lines for the same two choices as buildPclTrayCommand. endCommand is appended
     * as-is after every SET line, so the caller decides the line ending. The tray line comes
     * before the bin line, and returns "" when both options are automatic.
     */
    public static String buildPjlTrayCommand(ScaleMode paperSource, MediaSizeMode outputBin, String deviceModel, String endCommand, String feedDirectionRaw) {
        Intrinsics.checkNotNullParameter(paperSource, "paperSource");
        Intrinsics.checkNotNullParameter(outputBin, "outputBin");
        if (paperSource == ScaleMode.AUTO && outputBin == MediaSizeMode.AUTO_DEFAULT) {
            return "";
        }
        boolean isXerox = XEROX_PATTERN.containsMatchIn(deviceModel);
        boolean isBrother = BROTHER_PATTERN.containsMatchIn(deviceModel);
        String lowerCase = feedDirectionRaw != null ? StringsKt.trim(feedDirectionRaw).toString().toLowerCase(Locale.ROOT) : null;
        if (lowerCase == null) {
            lowerCase = "";
        }
        boolean isManual = lowerCase.equals("manual") || lowerCase.equals("manual-feed");
        StringBuilder sb = new StringBuilder();
        // Xerox-pattern models get INTRAY and others get SOURCETRAY. Every non-tray ordinal (1, 2,
        // 6, 7, 8) collapses to BYPASS on Xerox, and ordinal 0 writes nothing.
        switch (paperSource.ordinal()) {
            case 0:
                break;
            case 3:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = TRAY1" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = TRAY1" + endCommand);
                }
                break;
            case 4:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = TRAY2" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = TRAY2" + endCommand);
                }
                break;
            case 5:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = TRAY3" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = TRAY3" + endCommand);
                }
                break;
            case 1:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = BYPASS" + endCommand);
                } else {
                    // For ordinal 1 on a Brother-pattern model, a manual feed direction selects
                    // MANUAL, and any other direction selects MP. Other non-Xerox models always
                    // get MANUAL.
                    if (isBrother && !isManual) {
                        sb.append("@PJL SET SOURCETRAY = MP" + endCommand);
                    } else {
                        sb.append("@PJL SET SOURCETRAY = MANUAL" + endCommand);
                    }
                }
                break;
            case 2:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = BYPASS" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = MP" + endCommand);
                }
                break;
            case 6:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = BYPASS" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = MANUAL" + endCommand);
                }
                break;
            case 7:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = BYPASS" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = MANUAL" + endCommand);
                }
                break;
            case 8:
                if (isXerox) {
                    sb.append("@PJL SET INTRAY = BYPASS" + endCommand);
                } else {
                    sb.append("@PJL SET SOURCETRAY = MANUAL" + endCommand);
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Same ordinal pairing as the PCL bin codes: 2 and 3 give LOWER, 4 and 5 give
        // OPTIONALOUTBIN1, and 0 adds no OUTBIN line.
        switch (outputBin.ordinal()) {
            case 1:
                sb.append("@PJL SET OUTBIN = UPPER" + endCommand);
                break;
            case 2:
                sb.append("@PJL SET OUTBIN = LOWER" + endCommand);
                break;
            case 3:
                sb.append("@PJL SET OUTBIN = LOWER" + endCommand);
                break;
            case 4:
                sb.append("@PJL SET OUTBIN = OPTIONALOUTBIN1" + endCommand);
                break;
            case 5:
                sb.append("@PJL SET OUTBIN = OPTIONALOUTBIN1" + endCommand);
                break;
            case 0:
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Splits on commas only, trims each piece, drops empty pieces and keeps the first spelling of
     * each case-insensitive duplicate. The input " Tray-1, tray-1 ,,MP" gives [Tray-1, MP].
     */
    public static List parseKeywordList(String raw) {
        // Null, empty or whitespace-only input gives an empty list rather than null.
        if (raw == null || StringsKt.isBlank(raw)) {
            return EmptyList.INSTANCE;
        }
        Iterable parts = StringsKt.split(raw, new char[]{','}, false, 0);
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        Iterable<String> iterable = (List) arrayList;
        Collection arrayList2 = new ArrayList();
        for (String str : iterable) {
            if (str.length() > 0) {
                arrayList2.add(str);
            }
        }
        Collection arrayList3 = new ArrayList();
        HashSet hashSet = new HashSet();
        // hashSet holds lowercase forms only for the duplicate test; the list keeps the original
        // casing and first-seen order.
        for (Object obj : arrayList2) {
            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (hashSet.add(lowerCase)) {
                arrayList3.add(obj);
            }
        }
        return (List) arrayList3;
    }

    /**
     * Builds a user-facing label for an output-bin keyword, in the alternate-language form when
     * preferChinese is true. Matching is done on the trimmed, lowercased keyword.
     */
    public static String describeOutputBin(String keyword, boolean preferChinese) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        String lowerCase = StringsKt.trim(keyword).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Numbered forms are tried before the fixed names, and their digits are used as written:
        // "Mailbox-03" gives "Mailbox 03", with leading zeros kept.
        MatchResult mailboxMatch = new Regex("^mailbox-(\\d+)$").find(lowerCase, 0);
        if (mailboxMatch != null) {
            return HashUtil.concat(preferChinese ? "\u90ae\u7bb1\u5206\u62e3\u683c " : "Mailbox ", (String) ((List) mailboxMatch.getGroupValues()).get(1));
        }
        MatchResult stackerMatch = new Regex("^stacker-(\\d+)$").find(lowerCase, 0);
        if (stackerMatch != null) {
            return HashUtil.concat(preferChinese ? "\u5806\u53e0\u5206\u62e3\u69fd " : "Stacker ", (String) ((List) stackerMatch.getGroupValues()).get(1));
        }
        MatchResult trayMatch = new Regex("^tray-(\\d+)$").find(lowerCase, 0);
        if (trayMatch != null) {
            return HashUtil.concat(preferChinese ? "\u51fa\u7eb8\u6258\u76d8 " : "Output Tray ", (String) ((List) trayMatch.getGroupValues()).get(1));
        }
        // Any keyword that is not a known name falls to the default branch. That branch wraps the
        // keyword as passed in, untrimmed and with its case kept, so " Foo " becomes "Output Bin (
        // Foo )".
        return switch (lowerCase) {
            case "face-down" ->
                    preferChinese ? "\u9876\u90e8\u6807\u51c6\u51fa\u7eb8\u53e3\uff08\u6b63\u9762\u671d\u4e0b\uff09" : "Standard Bin (Face-Down)";
            case "bottom", "lower" ->
                    preferChinese ? "\u4e0b\u90e8\u51fa\u7eb8\u53e3" : "Lower Output Bin";
            case "face-up" ->
                    preferChinese ? "\u76f4\u901a\u51fa\u7eb8\u53e3\uff08\u6b63\u9762\u671d\u4e0a\u00b7\u9632\u5377\u66f2\uff09" : "Straight Path (Face-Up)";
            case "top" ->
                    preferChinese ? "\u9876\u90e8\u51fa\u7eb8\u53e3" : "Top Output Bin";
            case "rear" ->
                    preferChinese ? "\u540e\u90e8\u51fa\u7eb8\u53e3" : "Rear Output Bin";
            case "left" ->
                    preferChinese ? "\u5de6\u4fa7\u51fa\u7eb8\u53e3" : "Left Output Bin";
            case "right" ->
                    preferChinese ? "\u53f3\u4fa7\u51fa\u7eb8\u53e3" : "Right Output Bin";
            case "large-capacity" ->
                    preferChinese ? "\u5927\u5bb9\u91cf\u51fa\u7eb8\u53e0\u7eb8\u5668" : "High-Capacity Output";
            case "side" ->
                    preferChinese ? "\u4fa7\u8fb9\u51fa\u7eb8\u53e3" : "Side Output Bin";
            case "center", "middle" ->
                    preferChinese ? "\u4e2d\u90e8\u51fa\u7eb8\u53e3" : "Center Output Bin";
            default ->
                    HashUtil.concat(preferChinese ? "\u51fa\u7eb8\u53e3 (" : "Output Bin (", keyword, ")");
        };
    }

    /**
     * Returns null for AUTO. Otherwise the result comes from the first of these that succeeds: the
     * explicit value, the option's candidate list, a reverse parse through
     * PrinterUtils.parseInputSource, and a fixed default. Matches return the printer's own
     * spelling of the keyword.
     */
    public static String resolvePaperSource(ScaleMode option, Collection supportedKeywords, String explicitValue) {
        List candidates;
        Intrinsics.checkNotNullParameter(option, "option");
        Intrinsics.checkNotNullParameter(supportedKeywords, "supportedKeywords");
        if (option == ScaleMode.AUTO) {
            return null;
        }
        // Supported keywords are trimmed and blanks are dropped, but duplicates are kept; an empty
        // collection skips both matching stages below.
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(supportedKeywords, 10));
        Iterator it = supportedKeywords.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        Iterable<String> iterable = (List) arrayList;
        Collection<String> arrayList2 = new ArrayList<>();
        for (String str : iterable) {
            if (str.length() > 0) {
                arrayList2.add(str);
            }
        }
        String trimmedValue = explicitValue != null ? StringsKt.trim(explicitValue).toString() : null;
        if (trimmedValue == null) {
            trimmedValue = "";
        }
        // An explicit value other than "" or auto wins outright when the printer lists nothing,
        // and is then returned without being checked. When the printer does list keywords, a value
        // it does not list is ignored here. Only ordinal 8 can still return it, through the last
        // switch.
        if (trimmedValue.length() > 0 && !trimmedValue.equalsIgnoreCase("auto")) {
            if (arrayList2.isEmpty()) {
                return trimmedValue;
            }
            for (String str2 : arrayList2) {
                if (StringsKt.equals(str2, trimmedValue, true)) {
                    return str2;
                }
            }
        }
        // Each list is in order of preference. Ordinals 1 and 2 share most names but rank them
        // oppositely: 1 puts bypass and manual names first, 2 puts multi-purpose names first.
        switch (option.ordinal()) {
            case 1:
                candidates = CollectionsKt.listOf(new String[]{"by-pass-tray", "bypass-tray", "by-pass", "stack-bypass", "msi", "smh", "manual", "manual-feed", "alternate", "mp-tray", "mptray", "multi-purpose-tray", "multi-purpose", "multipurpose", "mp", "bypass", "front"});
                break;
            case 2:
                candidates = CollectionsKt.listOf(new String[]{"mp-tray", "mptray", "multi-purpose-tray", "multi-purpose", "multipurpose", "mp", "by-pass-tray", "bypass-tray", "by-pass", "stack-bypass", "msi", "alternate", "manual"});
                break;
            case 3:
                candidates = CollectionsKt.listOf(new String[]{"tray-1", "main", "upper", "cassette-1", "cassette", "drawer-1", "input-tray-1", "feeder-1", "top", "tray1"});
                break;
            case 4:
                candidates = CollectionsKt.listOf(new String[]{"tray-2", "lower", "middle", "cassette-2", "drawer-2", "input-tray-2", "feeder-2", "tray2"});
                break;
            case 5:
                candidates = CollectionsKt.listOf(new String[]{"tray-3", "large-capacity", "lct", "cassette-3", "drawer-3", "tray-4", "bottom", "tray3"});
                break;
            case 6:
                candidates = CollectionsKt.listOf(new String[]{"rear", "rear-feed", "photo", "hagaki", "disc"});
                break;
            case 7:
                candidates = CollectionsKt.listOf(new String[]{"envelope", "env", "env-feeder"});
                break;
            case 8:
                candidates = EmptyList.INSTANCE;
                break;
            case 0:
                candidates = EmptyList.INSTANCE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The outer loop walks the candidates, so candidate order beats the printer's order. For
        // ordinal 3 with supported [Cassette, Tray-1], "tray-1" is tried before "cassette" and the
        // result is "Tray-1".
        if (!arrayList2.isEmpty()) {
            for (String str3 : (List<String>) candidates) {
                Iterator it2 = arrayList2.iterator();
                Object obj;
                while (true) {
                    if (it2.hasNext()) {
                        Object next = it2.next();
                        if (StringsKt.equals((String) next, str3, true)) {
                            obj = next;
                            break;
                        }
                    } else {
                        obj = null;
                        break;
                    }
                }
                String str4 = (String) obj;
                if (str4 != null) {
                    return str4;
                }
            }
            // Used for keywords the candidate lists lack, such as numbered or vendor names. The
            // first supported keyword that parseInputSource maps back to the same option is taken.
            Iterator it3 = arrayList2.iterator();
            Object obj2;
            while (true) {
                if (it3.hasNext()) {
                    Object next2 = it3.next();
                    if (PrinterUtils.parseInputSource((String) next2) == option) {
                        obj2 = next2;
                        break;
                    }
                } else {
                    obj2 = null;
                    break;
                }
            }
            String str5 = (String) obj2;
            if (str5 != null) {
                return str5;
            }
        }
        // These defaults are returned even when the printer does not list them. The same path runs
        // when the supported list is empty and no explicit value was given.
        switch (option.ordinal()) {
            case 1:
                return "manual";
            case 2:
                return "by-pass-tray";
            case 3:
                return "tray-1";
            case 4:
                return "tray-2";
            case 5:
                return "tray-3";
            case 6:
                return "rear";
            case 7:
                return "envelope";
            case 8:
                // Ordinal 8 has no candidates and no default, so it returns the trimmed explicit
                // value. That value can be one the printer does not list, and an empty value gives
                // null.
                return trimmedValue.length() == 0 ? null : trimmedValue;
            case 0:
                return null;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Same four stages as resolvePaperSource, but for output bins, with reverse parsing through
     * PrinterUtils.parseOutputBin. It returns null for AUTO_DEFAULT.
     */
    public static String resolveOutputBin(MediaSizeMode option, Collection supportedBins, String explicitValue) {
        List candidates;
        Intrinsics.checkNotNullParameter(option, "option");
        Intrinsics.checkNotNullParameter(supportedBins, "supportedBins");
        if (option == MediaSizeMode.AUTO_DEFAULT) {
            return null;
        }
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(supportedBins, 10));
        Iterator it = supportedBins.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        Iterable<String> iterable = (List) arrayList;
        Collection<String> arrayList2 = new ArrayList<>();
        for (String str : iterable) {
            if (str.length() > 0) {
                arrayList2.add(str);
            }
        }
        String trimmedValue = explicitValue != null ? StringsKt.trim(explicitValue).toString() : null;
        if (trimmedValue == null) {
            trimmedValue = "";
        }
        // Unlike the paper-source version, "default" is also treated as no explicit value, in any
        // case.
        if (trimmedValue.length() > 0 && !trimmedValue.equalsIgnoreCase("auto") && !trimmedValue.equalsIgnoreCase("default")) {
            if (arrayList2.isEmpty()) {
                return trimmedValue;
            }
            for (String str2 : arrayList2) {
                if (StringsKt.equals(str2, trimmedValue, true)) {
                    return str2;
                }
            }
        }
        // Ordinal 5 has no candidates, so it only gets a result from the reverse parse or, failing
        // that, the explicit value.
        switch (option.ordinal()) {
            case 1:
                candidates = CollectionsKt.listOf(new String[]{"face-down", "top", "standard", "center", "tray-1"});
                break;
            case 2:
                candidates = CollectionsKt.listOf(new String[]{"face-up", "rear", "straight"});
                break;
            case 3:
                candidates = CollectionsKt.listOf(new String[]{"bottom", "lower"});
                break;
            case 4:
                candidates = CollectionsKt.listOf(new String[]{"side", "left", "right", "stacker-1", "middle"});
                break;
            case 5:
                candidates = EmptyList.INSTANCE;
                break;
            case 0:
                candidates = EmptyList.INSTANCE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (!arrayList2.isEmpty()) {
            for (String str3 : (List<String>) candidates) {
                Iterator it2 = arrayList2.iterator();
                Object obj;
                while (true) {
                    if (it2.hasNext()) {
                        Object next = it2.next();
                        if (StringsKt.equals((String) next, str3, true)) {
                            obj = next;
                            break;
                        }
                    } else {
                        obj = null;
                        break;
                    }
                }
                String str4 = (String) obj;
                if (str4 != null) {
                    return str4;
                }
            }
            Iterator it3 = arrayList2.iterator();
            Object obj2;
            while (true) {
                if (it3.hasNext()) {
                    Object next2 = it3.next();
                    if (PrinterUtils.parseOutputBin((String) next2) == option) {
                        obj2 = next2;
                        break;
                    }
                } else {
                    obj2 = null;
                    break;
                }
            }
            String str5 = (String) obj2;
            if (str5 != null) {
                return str5;
            }
        }
        switch (option.ordinal()) {
            case 1:
                return "face-down";
            case 2:
                return "face-up";
            case 3:
                return "bottom";
            case 4:
                return "side";
            case 5:
                return trimmedValue.length() == 0 ? null : trimmedValue;
            case 0:
                return null;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Maps a source keyword to a numeric code, or 0 for AUTO. A recognised keyword decides the
     * code whatever the option is, and only unrecognised or null keywords fall back to a code
     * chosen by the option's ordinal.
     */
    public static int paperSourceCode(ScaleMode option, String keyword) {
        Intrinsics.checkNotNullParameter(option, "option");
        if (option == ScaleMode.AUTO) {
            return 0;
        }
        String lowerCase = keyword != null ? StringsKt.trim(keyword).toString().toLowerCase(Locale.ROOT) : null;
        if (lowerCase == null) {
            lowerCase = "";
        }
        // Matching uses the trimmed, lowercased keyword. Option ordinal 3 with keyword "MP" gives
        // 20, not 21, because the keyword is checked first.
        switch (lowerCase) {
            case "main":
                return 1;
            case "alternate":
                return 2;
            case "large-capacity":
                return 3;
            case "manual":
            case "manual-feed":
                return 4;
            case "envelope":
                return 5;
            case "photo":
                return 7;
            case "hagaki":
                return 14;
            case "rear":
            case "rear-feed":
                return 19;
            case "mp":
            case "mptray":
            case "mp-tray":
            case "multi-purpose":
            case "multipurpose":
            case "multi-purpose-tray":
            case "bypass-tray":
            case "by-pass":
            case "stack-bypass":
            case "by-pass-tray":
                return 20;
            case "tray-1":
            case "top":
            case "cassette":
            case "cassette-1":
            case "drawer-1":
            case "upper":
                return 21;
            case "tray-2":
            case "lower":
            case "middle":
            case "cassette-2":
            case "drawer-2":
                return 22;
            case "tray-3":
            case "bottom":
            case "cassette-3":
            case "drawer-3":
                return 23;
            // Reached by keywords from the candidate lists that have no case above, such as tray1,
            // msi, smh, env or front, and by null. Here the code depends only on the option's
            // ordinal, with ordinals 0 and 8 giving 0.
            default:
                switch (option.ordinal()) {
                    case 1:
                        return 4;
                    case 2:
                        return 20;
                    case 3:
                        return 21;
                    case 4:
                        return 22;
                    case 5:
                        return 23;
                    case 6:
                        return 19;
                    case 7:
                        return 5;
                    case 8:
                        return 0;
                    case 0:
                        return 0;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
        }
    }

    /**
     * Inverse of parseKeywordList. It trims the items, dedupes them case-insensitively keeping the
     * first spelling, and joins them with commas.
     */
    public static String joinUniqueKeywords(List items) {
        Intrinsics.checkNotNullParameter(items, "items");
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator it = items.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        Iterable<String> iterable = (List) arrayList;
        Collection arrayList2 = new ArrayList();
        for (String str : iterable) {
            // Items holding a comma are dropped, because parseKeywordList would read them back as
            // two items. Items holding a double quote are dropped as well. For ["A", " a ", "b,c",
            // ""] the result is "A".
            if (str.length() > 0 && !StringsKt.contains(str, ',', false) && !StringsKt.contains(str, '\"', false)) {
                arrayList2.add(str);
            }
        }
        Collection arrayList3 = new ArrayList();
        HashSet hashSet = new HashSet();
        for (Object obj : arrayList2) {
            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (hashSet.add(lowerCase)) {
                arrayList3.add(obj);
            }
        }
        // A limit of -1 means no truncation, so the "..." marker is never added; an empty list
        // gives "".
        return CollectionsKt.joinToString((List) arrayList3, ",", "", "", -1, "...", null);
    }

    // The screen's names for members above.

    /** Models with a multi-purpose tray besides the manual slot: the mid and high-end Brother lasers. */
    public static final Regex MP_TRAY_MODEL_PATTERN = BROTHER_PATTERN;

    /** Output-bin keywords that number their bins (mailbox-N, stacker-N, tray-N). */
    public static final Regex BIN_PATTERN = new Regex("(?i)^(?:mailbox|stacker|tray)-(\\d+)$");

    /**
     * Same result as resolveOutputBin for the same arguments.
     */
    public static String buildRawBin(MediaSizeMode option, Collection supportedBins, String explicitValue) {
        return resolveOutputBin(option, supportedBins, explicitValue);
    }

    /**
     * Same result as describeOutputBin.
     */
    public static String binLabel(String keyword, boolean preferChinese) {
        return describeOutputBin(keyword, preferChinese);
    }

    /**
     * Same result as describeOutputBin, and so the same as binLabel.
     */
    public static String binDisplayName(String keyword, boolean preferChinese) {
        return describeOutputBin(keyword, preferChinese);
    }
}
