package app.printer;

import java.util.Collection;

/**
 * What discovery keeps from probing one printer over IPP: the endpoint path it answered on, its
 * media sources and output bins, and a name to show. IppPrinterInfo is the one kind there is; the
 * discovery merge steps read it under these names.
 */
public abstract class ProbeResult {
    public final String address;
    public final Collection<String> mediaSources;
    public final Collection<String> bins;

    protected ProbeResult(String address, Collection<String> mediaSources, Collection<String> bins) {
        this.address = address;
        this.mediaSources = mediaSources;
        this.bins = bins;
    }

    public abstract String getDisplayName();

    /** The output bins under the name the gateway's status code reads. */
    public final Collection<String> getOutputBins() {
        return bins;
    }
}
