package app.printer;

import java.util.Locale;

import app.printing.PrinterUtils;
import app.util.HashUtil;

/**
 * Paper source (input tray) of a job. PrinterOptionUtils switches on the ordinal, so the order of
 * the constants is fixed: 0 auto, 1 manual feed slot, 2 multi-purpose tray, 3-5 trays 1-3, 6 rear
 * feed, 7 envelope feeder, 8 a tray the printer names itself (its IPP keyword travels next to the
 * value). The screen reads the labels under two pairs of names (labelZh/labelEn and
 * chineseLabel/englishLabel); both pairs hold the same texts.
 */
public enum ScaleMode {
    AUTO("自动选择纸盒", "Auto Select"),
    BYPASS_MANUAL("手动进纸槽", "Manual Feed Slot"),
    MP_TRAY("多功能纸盒 (MP)", "Multi-Purpose Tray"),
    TRAY_1("纸盒 1", "Tray 1"),
    TRAY_2("纸盒 2", "Tray 2"),
    TRAY_3("纸盒 3", "Tray 3"),
    REAR_FEED("后部进纸", "Rear Feed"),
    ENVELOPE("信封进纸器", "Envelope Feeder"),
    CUSTOM_IPP_SOURCE("打印机纸盒", "Printer Tray");

    public final String labelZh;
    public final String labelEn;
    public final String chineseLabel;
    public final String englishLabel;

    ScaleMode(String labelZh, String labelEn) {
        this.labelZh = labelZh;
        this.labelEn = labelEn;
        this.chineseLabel = labelZh;
        this.englishLabel = labelEn;
    }

    /**
     * Label in the current language. A printer-named tray with a non-blank keyword shows the
     * keyword: "Tray (tray-5)".
     */
    public final String describe(String rawKeyword) {
        boolean zh = HashUtil.isLanguage("zh");
        if (this == CUSTOM_IPP_SOURCE && rawKeyword != null && !rawKeyword.trim().isEmpty()) {
            return (zh ? "纸盒 (" : "Tray (") + rawKeyword.trim() + ")";
        }
        return zh ? labelZh : labelEn;
    }

    public final String displayName(String rawKeyword) {
        return describe(rawKeyword);
    }

    /** The constant saved under this name, or AUTO for a missing or unknown name. */
    public static ScaleMode fromName(String name) {
        if (name != null) {
            for (ScaleMode mode : values()) {
                if (mode.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return mode;
                }
            }
        }
        return AUTO;
    }

    /** The source an IPP media-source keyword stands for, or null when it names none of them. */
    public static ScaleMode findInputSource(String keyword) {
        return PrinterUtils.parseInputSource(keyword);
    }
}
