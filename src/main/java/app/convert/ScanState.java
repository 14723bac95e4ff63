package app.convert;

/** How far the scan of a page's pixels (ScanSettings) has got. */
public enum ScanState {
    PENDING,
    SCANNED,
    DONE
}
