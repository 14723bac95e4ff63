/*
 * Ways a DiscoveredPrinter can be reached; its equals compares them by identity.
 */
package app.printer;

public enum Transport {
    RAW_9100,
    IPP_631,
    REMOTE_GATEWAY,
    SYSTEM_PRINT,
    DEMO
}
