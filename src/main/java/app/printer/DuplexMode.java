package app.printer;

/**
 * Two-sided printing choice of a job. PrintHelper.printPdf maps the ordinal to Android's duplex
 * constants (1, 2, 4) and IppHelper.buildPrintJobRequest to IPP's "sides" keywords, so the order of
 * the constants matters.
 */
public enum DuplexMode {
    ONE_SIDED,
    TWO_SIDED_LONG_EDGE,
    TWO_SIDED_SHORT_EDGE
}
