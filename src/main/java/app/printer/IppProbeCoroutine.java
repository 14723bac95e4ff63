package app.printer;

import g.a_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Get-Printer-Attributes probe for one host.  Tries each IPP path over plain
 * HTTP and TLS, with IPP 1.1 and then 2.0, and returns the first parsed
 * printer info, or null when every combination fails.  Hosts that needed TLS
 * are remembered so that TLS is tried first on later probes.
 */
public final class IppProbeCoroutine extends f1.h implements n1.p_2 {
    public Object scope;
    public final int defaultPort;
    public final String endpoint;
    public final String host;
    public final int timeoutMs;

    public IppProbeCoroutine(int defaultPort, String endpoint, String host, int timeoutMs, d1.d_2 completion) {
        super(2, completion);
        this.defaultPort = defaultPort;
        this.endpoint = endpoint;
        this.host = host;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        return ((IppProbeCoroutine) l((d1.d_2) completion, scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object scope) {
        IppProbeCoroutine coroutine = new IppProbeCoroutine(defaultPort, endpoint, host, timeoutMs, completion);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        Z0.c_2 target = IppHelper.parseEndpoint(endpoint, defaultPort);
        int port = ((Number) target.a).intValue();
        String requestedPath = (String) target.b;
        String preferredPath = null;
        if (requestedPath != null && !v1.h.r0(requestedPath)) {
            preferredPath = IppHelper.normalizePath(requestedPath);
        }

        List<String> paths;
        if (preferredPath != null) {
            ArrayList<String> otherPaths = new ArrayList<>();
            for (Object knownPath : IppHelper.IPP_PATHS) {
                if (!o1.h.b((String) knownPath, preferredPath)) {
                    otherPaths.add((String) knownPath);
                }
            }
            paths = a1.j_2.t1(V.d_2.N(preferredPath), otherPaths);
        } else {
            paths = IppHelper.IPP_PATHS;
        }

        String key = v1.h.L0(host).toString() + ":" + port;
        List<Boolean> schemes = o1.h.b(IppHelper.knownTlsEndpoints.get(key), Boolean.TRUE)
                ? a1.k_2.W0(new Boolean[]{Boolean.TRUE, Boolean.FALSE})
                : a1.k_2.W0(new Boolean[]{Boolean.FALSE, Boolean.TRUE});

        for (String path : paths) {
            for (Boolean scheme : schemes) {
                boolean tls = scheme;
                List<Z0.c_2> versions = a1.k_2.W0(new Z0.c_2[]{new Z0.c_2(1, 1), new Z0.c_2(2, 0)});
                boolean switchToTls = false;
                boolean tlsResponded = false;
                for (Z0.c_2 version : versions) {
                    int major = ((Number) version.a).intValue();
                    int minor = ((Number) version.b).intValue();
                    HttpURLConnection connection = null;
                    try {
                        byte[] request = IppHelper.buildGetPrinterAttributesRequest(port, major, minor, host, path, tls);
                        connection = IppHelper.openConnection(port, timeoutMs, timeoutMs, host, path, tls);
                        OutputStream outputStream = connection.getOutputStream();
                        try {
                            outputStream.write(request);
                        } catch (Throwable e) {
                            a_2.f(outputStream, e);
                            throw e;
                        }
                        a_2.f(outputStream, null);

                        int responseCode = connection.getResponseCode();
                        if (tls && responseCode > 0) {
                            tlsResponded = true;
                        }
                        if (!tls && IppHelper.requiresTlsUpgrade(responseCode,
                                connection.getHeaderField("Location"),
                                connection.getHeaderField("Upgrade"))) {
                            try {
                                InputStream errorStream = connection.getErrorStream();
                                if (errorStream != null) {
                                    errorStream.close();
                                }
                            } catch (Throwable e) {
                                V.d_2.A(e);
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
                            IppPrinterInfo info = IppHelper.parsePrinterInfo(host, port, path, response);
                            if (info != null) {
                                if (tls) {
                                    IppHelper.knownTlsEndpoints.put(key, Boolean.TRUE);
                                }
                                return info;
                            }
                            switchToTls = false;
                            break;
                        }
                        try {
                            InputStream errorStream = connection.getErrorStream();
                            if (errorStream != null) {
                                errorStream.close();
                            }
                        } catch (Throwable e) {
                            V.d_2.A(e);
                        }
                        switchToTls = false;
                        break;
                    } catch (CancellationException e) {
                        throw e;
                    } catch (Exception e) {
                        switchToTls = !tls;
                        break;
                    } finally {
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Throwable e) {
                                V.d_2.A(e);
                            }
                        }
                    }
                }
                if (!tls && !switchToTls || tls && tlsResponded) {
                    break;
                }
            }
        }
        return null;
    }
}
