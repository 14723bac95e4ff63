package com.zallevex.brotherprint;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg_surface = 2131034146;
        public static int card_bg = 2131034157;
        public static int card_stroke = 2131034158;
        public static int primary = 2131034867;
        public static int primary_soft_bg = 2131034872;
        public static int primary_soft_stroke = 2131034873;
        public static int primary_variant = 2131034878;
        public static int pro_gold = 2131034879;
        public static int pro_gold_bg = 2131034880;
        public static int success_green = 2131034887;
        public static int success_soft_bg = 2131034888;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int warning_red = 2131034899;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_launcher_printer = 2131165332;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnCancelPrint = 2131230808;
        public static int btnChangePrinter = 2131230809;
        public static int btnConnectPrinter = 2131230810;
        public static int btnDpi1200 = 2131230811;
        public static int btnDpi600 = 2131230812;
        public static int btnManualDuplex = 2131230813;
        public static int btnNextPage = 2131230814;
        public static int btnOpenFullPreview = 2131230815;
        public static int btnPresetBold = 2131230816;
        public static int btnPresetCleanWatermark = 2131230817;
        public static int btnPresetPcMatch = 2131230818;
        public static int btnPresetUltraFine = 2131230819;
        public static int btnPrevPage = 2131230820;
        public static int btnPreviewModeBw = 2131230821;
        public static int btnPreviewModeColor = 2131230822;
        public static int btnPrintNow = 2131230823;
        public static int btnRangeAll = 2131230824;
        public static int btnRangeCurrent = 2131230825;
        public static int btnRangeCustom = 2131230826;
        public static int btnRangeEven = 2131230827;
        public static int btnRangeOdd = 2131230828;
        public static int btnRemotePrintCenter = 2131230829;
        public static int btnRemoteTutorial = 2131230830;
        public static int btnScanPrinters = 2131230831;
        public static int btnSelectDoc = 2131230832;
        public static int btnSelectImage = 2131230833;
        public static int btnToggleAdvanced = 2131230834;
        public static int btnTopProBadge = 2131230835;
        public static int btnUnlockProBottom = 2131230836;
        public static int cbReverseEvenPages = 2131230839;
        public static int etCustomPageRange = 2131230907;
        public static int etPrinterIp = 2131230908;
        public static int layoutAdvancedTuning = 2131230957;
        public static int layoutPrinterConnected = 2131230958;
        public static int layoutPrinterEdit = 2131230959;
        public static int mainContentContainer = 2131230969;
        public static int previewThumbnailView = 2131231075;
        public static int progressBarPrint = 2131231076;
        public static int seekBarThreshold = 2131231110;
        public static int switchDemoMode = 2131231146;
        public static int switchHalftone = 2131231147;
        public static int switchPreserveMicroGaps = 2131231148;
        public static int switchRemoveShadow = 2131231149;
        public static int tvAppTitle = 2131231199;
        public static int tvConnectedPrinterName = 2131231200;
        public static int tvEmptyPreviewHint = 2131231201;
        public static int tvFormatBadge = 2131231202;
        public static int tvPageIndicator = 2131231203;
        public static int tvPageRangeSummary = 2131231204;
        public static int tvPdfInfo = 2131231205;
        public static int tvPrintStatus = 2131231206;
        public static int tvQuotaBanner = 2131231207;
        public static int tvThresholdValue = 2131231208;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int btn_manual_duplex = 2131623972;
        public static int btn_open_preview = 2131623973;
        public static int btn_print_now = 2131623974;
        public static int btn_scan_printer = 2131623975;
        public static int btn_select_doc = 2131623976;
        public static int btn_unlock_pro = 2131623977;
        public static int hint_printer_ip = 2131623995;
        public static int privacy_notice = 2131624103;
        public static int subtitle_banner = 2131624111;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZalleVex = 2131690023;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }
}
