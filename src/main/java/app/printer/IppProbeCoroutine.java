/*
 * Runs one host's attribute probe as a two-argument coroutine lambda whose body has no suspension
 * point. Each attempt builds a request and opens a connection through IppHelper, writes the
 * request, then reads the status, headers and body. Three nested loops order the work: path, then
 * scheme, then protocol version. Two flags set inside the version loop decide whether the next
 * scheme is tried. The only shared state is IppHelper.knownTlsEndpoints, keyed by trimmed host and
 * port; it is read to order the schemes and written when TLS is needed or succeeds.
 */
package app.printer;

import kotlin.Unit;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Get-Printer-Attributes probe for one host.  Tries each IPP path over plain
 * HTTP and TLS, with IPP 1.1 and then 2.0, and returns the first parsed
 * printer info, or null when every combination fails.  Hosts that needed TLS
 * are remembered so that TLS is tried first on later probes.
 */
public final class IppProbeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final int defaultPort;
    public final String endpoint;
    public final String host;
    public final int timeoutMs;

    public IppProbeCoroutine(int defaultPort, String endpoint, String host, int timeoutMs, Continuation completion) {
        super(2, completion);
        this.defaultPort = defaultPort;
        this.endpoint = endpoint;
        this.host = host;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((IppProbeCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        IppProbeCoroutine coroutine = new IppProbeCoroutine(defaultPort, endpoint, host, timeoutMs, completion);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Pair target = IppHelper.parseEndpoint(endpoint, defaultPort);
        int port = ((Number) target.getFirst()).intValue();
        String requestedPath = (String) target.getSecond();
        String preferredPath = null;
        // A missing or blank path leaves preferredPath null, so IPP_PATHS is tried in its own
        // order.
        if (requestedPath != null && !StringsKt.isBlank(requestedPath)) {
            preferredPath = IppHelper.normalizePath(requestedPath);
        }

        List<String> paths;
        if (preferredPath != null) {
            // The preferred path goes first and is left out of the rest, so it is not probed
            // twice.
            ArrayList<String> otherPaths = new ArrayList<>();
            for (Object knownPath : IppHelper.IPP_PATHS) {
                if (!Intrinsics.areEqual((String) knownPath, preferredPath)) {
                    otherPaths.add((String) knownPath);
                }
            }
            paths = CollectionsKt.plus(CollectionsKt.listOf(preferredPath), otherPaths);
        } else {
            paths = IppHelper.IPP_PATHS;
        }

        // Key example: host " printer.local " on port 631 gives "printer.local:631".
        String key = StringsKt.trim(host).toString() + ":" + port;
        // TLS goes first only when the map holds TRUE for this key; an absent entry means plain
        // HTTP goes first.
        List<Boolean> schemes = Intrinsics.areEqual(IppHelper.knownTlsEndpoints.get(key), Boolean.TRUE)
                ? CollectionsKt.listOf(new Boolean[]{Boolean.TRUE, Boolean.FALSE})
                : CollectionsKt.listOf(new Boolean[]{Boolean.FALSE, Boolean.TRUE});

        for (String path : paths) {
            for (Boolean scheme : schemes) {
                boolean tls = scheme;
                List<Pair> versions = CollectionsKt.listOf(new Pair[]{new Pair(1, 1), new Pair(2, 0)});
                // switchToTls asks for the next scheme after a plain attempt; tlsResponded stops
                // the scheme loop after TLS got any reply.
                boolean switchToTls = false;
                boolean tlsResponded = false;
                for (Pair version : versions) {
                    int major = ((Number) version.getFirst()).intValue();
                    int minor = ((Number) version.getSecond()).intValue();
                    HttpURLConnection connection = null;
                    try {
                        byte[] request = IppHelper.buildGetPrinterAttributesRequest(port, major, minor, host, path, tls);
                        connection = IppHelper.openConnection(port, timeoutMs, timeoutMs, host, path, tls);
                        OutputStream outputStream = connection.getOutputStream();
                        try {
                            outputStream.write(request);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(outputStream, e);
                            throw e;
                        }
                        CloseableKt.closeFinally(outputStream, null);

                        int responseCode = connection.getResponseCode();
                        // Any positive code counts, so a TLS 404 still ends the scheme loop for
                        // this path.
                        if (tls && responseCode > 0) {
                            tlsResponded = true;
                        }
                        // Only plain HTTP is checked for a redirect or upgrade to TLS; the
                        // endpoint is then remembered so later probes start with TLS.
                        if (!tls && IppHelper.requiresTlsUpgrade(responseCode,
                                connection.getHeaderField("Location"),
                                connection.getHeaderField("Upgrade"))) {
                            try {
                                InputStream errorStream = connection.getErrorStream();
                                if (errorStream != null) {
                                    errorStream.close();
                                }
                            } catch (Throwable e) {
                                ResultKt.createFailure(e);
                            }
                            IppHelper.knownTlsEndpoints.put(key, Boolean.TRUE);
                            switchToTls = true;
                            break;
                        }
                        if (200 <= responseCode && responseCode < 300) {
                            byte[] response = IppHelper.readAllBytes(connection.getInputStream());
                            // Status 0x0503 (version not supported) to an IPP 1.1 request: retry with 2.0.
                            if (response.length >= 4 && ((response[2] & 0xff) << 8 | response[3] & 0xff) == 0x0503
                                    && major == 1) {
                                switchToTls = false;
                                continue;
                            }
                            // An unparsable 2xx body ends this scheme without trying 2.0.
                            IppPrinterInfo info = IppHelper.parsePrinterInfo(host, port, path, response);
                            if (info != null) {
                                if (tls) {
                                    // A TLS success is recorded; a plain success leaves the map
                                    // untouched.
                                    IppHelper.knownTlsEndpoints.put(key, Boolean.TRUE);
                                }
                                return info;
                            }
                            switchToTls = false;
                            break;
                        }
                        // Any other status ends this scheme; the error stream is closed first, and
                        // failures while closing it are swallowed.
                        try {
                            InputStream errorStream = connection.getErrorStream();
                            if (errorStream != null) {
                                errorStream.close();
                            }
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                        switchToTls = false;
                        break;
                    } catch (CancellationException e) {
                        throw e;
                    } catch (Exception e) {
                        // An exception on plain HTTP asks for TLS next; on TLS it clears
                        // switchToTls and leaves tlsResponded alone, which stays false if no code
                        // was read.
                        switchToTls = !tls;
                        break;
                    } finally {
                        // The connection is always disconnected, even after a return or break, and
                        // disconnect errors are ignored.
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Throwable e) {
                                ResultKt.createFailure(e);
                            }
                        }
                    }
                }
                // With plain HTTP first, a plain 404 stops here and TLS is never tried, while a
                // plain timeout moves on to TLS. With TLS first, a TLS timeout moves on to plain
                // HTTP.
                if (!tls && !switchToTls || tls && tlsResponded) {
                    break;
                }
            }
        }
        // Null when every path and scheme is exhausted without parsed info.
        return null;
    }
}
