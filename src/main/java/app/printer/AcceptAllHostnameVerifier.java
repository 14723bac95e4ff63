/*
 * Accepts every host name during the TLS handshake, returning true without examining the host name
 * or the session.
 */
package app.printer;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        List ipp = ConfigReader.IPP_PATHS;
        return true;
    }
}
