package app.printer;

import java.util.Locale;

import app.printing.PrinterUtils;

/**
 * Output bin of a job (the name is the one the screen uses; it is no paper size). PrinterOptionUtils
 * switches on the ordinal, so the order is fixed: 0 printer default, 1 top face-down, 2 rear
 * face-up, 3 lower bin, 4 side bin or stacker, 5 a bin the printer names itself. The screen reads
 * the labels as chineseLabel/englishLabel, chineseLabel/defaultLabel and chineseName/englishName;
 * all hold the same two texts.
 */
public enum MediaSizeMode {
    AUTO_DEFAULT("自动（打印机默认出纸口）", "Auto (Printer Default)"),
    FACE_DOWN_TOP("顶部出纸（正面朝下）", "Top Output (Face-Down)"),
    FACE_UP_REAR("后部直通出纸（正面朝上）", "Rear Output (Face-Up)"),
    LOWER_BIN("下部出纸口", "Lower Output Bin"),
    SIDE_STACKER("侧边出纸口 / 堆叠器", "Side Bin / Stacker"),
    CUSTOM_IPP_BIN("打印机出纸口", "Printer Output Bin");

    public final String chineseLabel;
    public final String englishLabel;
    public final String defaultLabel;
    public final String chineseName;
    public final String englishName;

    MediaSizeMode(String chineseLabel, String englishLabel) {
        this.chineseLabel = chineseLabel;
        this.englishLabel = englishLabel;
        this.defaultLabel = englishLabel;
        this.chineseName = chineseLabel;
        this.englishName = englishLabel;
    }

    /** The constant saved under this name, or AUTO_DEFAULT for a missing or unknown name. */
    public static MediaSizeMode fromName(String name) {
        if (name != null) {
            for (MediaSizeMode mode : values()) {
                if (mode.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return mode;
                }
            }
        }
        return AUTO_DEFAULT;
    }

    /** The bin an IPP output-bin keyword stands for; unknown keywords are printer-named bins. */
    public static MediaSizeMode findOutputBin(String keyword) {
        return PrinterUtils.parseOutputBin(keyword);
    }
}
