/*
 * Speaks IPP over HTTP POST. Requests are encoded byte by byte with DataOutputStream and sent over
 * connections from openConnection, and Get-Printer-Attributes replies are decoded into
 * IppPrinterInfo. The endpoint helpers turn an endpoint, whether user-typed or discovered, into a
 * port and a normalised path, while requiresTls and knownTlsEndpoints let IPP requests move to
 * IPPS. A Print-Job's tray and bin travel outside the builder's arguments: sendDocument puts them
 * in a thread-local that buildPrintJobRequest reads, so both must run on one thread. The
 * model-name checks are plain string tests that use no network.
 */
package app.printer;

import com.zallevex.brotherprint.core.printer.UniversalIppPrinter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * IPP client: builds Get-Printer-Attributes and Print-Job requests, opens IPP and IPPS (trust-all)
 * connections, parses printer attributes into IppPrinterInfo, and runs the probe
 * (IppProbeCoroutine) and job (CropListener) bodies. It also holds the model-name rules the IPP
 * side needs (node codes, clean-up, colour, duplex catalogue). ConfigReader, PrinterStatusProbe,
 * DuplexCatalog and PrinterModels are the names other files use for it.
 */
public class IppHelper {
    /** Endpoint paths tried in order when the printer's own path is unknown or fails. */
    public static final List<String> IPP_PATHS = CollectionsKt.listOf("/ipp/print", "/ipp/printer", "/ipp", "/printers/printer", "/");

    /** host:port of printers that answered (or asked for) IPPS; those are tried over TLS first. */
    public static final ConcurrentHashMap<String, Boolean> knownTlsEndpoints = new ConcurrentHashMap<>();

    /** Hardware node-code prefixes that are no model name ("BRW0080927AFBCE"). */
    public static final List<String> brandPatterns = CollectionsKt.listOf("BRW", "BRN", "BMN", "NPI", "SEC", "KM", "RNP", "CANON", "EPSON");

    /** Trailing parts normalizeModelName removes: " series" and " [HEXHEX]". */
    public static final List<Regex> normalizeModelCandidate = CollectionsKt.listOf(
            new Regex("\\s+series$", RegexOption.IGNORE_CASE), new Regex("\\s+\\[([0-9A-Fa-f]{6,})]$"));

    /**
     * Duplex catalogue: model names whose letters after the number include D (Brother, Lenovo,
     * Pantum, HP and most makers name duplex models so: HL-L2350DW, M7605D, P3300DN, M404dn), and
     * names that say so.
     */
    public static final List<Regex> models = CollectionsKt.listOf(
            new Regex("(?i)\\b[a-z]{0,4}-?[a-z]?\\d{3,5}[a-z]*d[a-z]{0,2}\\b"),
            new Regex("(?i)duplex|双面"));

    /**
     * Colour evidence in a model name. It matches a colour word, or HL, DCP or MFC followed by L,
     * a 3, 8 or 9, three more digits and C (XX-L8123C). It also matches CLP- and CLX- prefixes,
     * and CP or CM followed by three or four digits.
     */
    private static final Regex COLOR_MODEL = new Regex("(?i)colou?r|彩色|\\b(?:hl|dcp|mfc)-?l[389]\\d{3}c|\\bclp-|\\bclx-|\\bcp\\d{3,4}|\\bcm\\d{3,4}");

    /**
     * Built once, on the first IPPS connection. When the value is null, openConnection leaves the
     * connection's own socket factory in place.
     */
    private static final Lazy<Object> trustAllFactory = LazyKt.lazy(new Kernel(0));

    /** Media source and output bin of the Print-Job that CropListener builds on this thread. */
    private static final ThreadLocal<String[]> jobTrayAndBin = new ThreadLocal<>();

    /**
     * Protected only so the alias classes can extend it; every member is static.
     */
    protected IppHelper() {
    }

    /**
     * Returns the live map itself, not a copy, so entries a caller adds change what later requests
     * see.
     */
    public static Map<String, Boolean> getCache() {
        return knownTlsEndpoints;
    }

    // ----- model names -----------------------------------------------------------------------

    public static boolean isBrandedModel(String name) {
        // A null name counts the same as a hardware node code; any other name is judged by
        // UniversalIppPrinter.isHardwareNodeCode.
        return name == null || UniversalIppPrinter.INSTANCE.isHardwareNodeCode(name);
    }

    public static String normalizeModelName(String name) {
        // Trims the name, then applies each pattern in list order and trims after each one.
        // "AB-100 series" becomes "AB-100", "AB-100 [A1B2C3]" becomes "AB-100", and null gives "".
        String result = name == null ? "" : name.trim();
        for (Regex pattern : normalizeModelCandidate) {
            result = pattern.replace(result, "").trim();
        }
        return result;
    }

    public static boolean isColorModel(String name) {
        // Null is never colour. Otherwise the regex or PrinterDiscovery.isInkjetModel decides, so
        // an inkjet name counts as colour even without a colour word.
        return name != null && (COLOR_MODEL.containsMatchIn(name) || PrinterDiscovery.isInkjetModel(name));
    }

    public static boolean isDuplexModel(String name) {
        // Null or blank names are never duplex.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        // "AB-L1234DW" matches the first pattern as AB, -, L, 1234, then D and W. Any name
        // containing "duplex" matches the second.
        for (Regex pattern : models) {
            if (pattern.containsMatchIn(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isDuplexCapable, supportsDuplex and isKnownModel all give exactly the isDuplexModel result.
     */
    public static boolean isDuplexCapable(String name) {
        return isDuplexModel(name);
    }

    public static boolean supportsDuplex(String name) {
        return isDuplexModel(name);
    }

    /**
     * A model with no duplex mark is therefore not "known" here.
     */
    public static boolean isKnownModel(String name) {
        return isDuplexModel(name);
    }

    /** IPP Print-Job variants tried in order when a printer rejects the media source or bin attributes. */
    public static List<IppQuirk> quirksFor(String printerName, String printerModel) {
        // Name and model are joined with a space, so a match in either one chooses the order; null
        // parts count as empty.
        String text = (printerName == null ? "" : printerName) + " " + (printerModel == null ? "" : printerModel);
        // Older Xerox/Fuji firmware knows only the top-level media-source attribute.
        if (PrinterOptionUtils.XEROX_PATTERN.containsMatchIn(text)) {
            return CollectionsKt.listOf(IppQuirk.LEGACY_TOP_LEVEL_MEDIA_SOURCE, IppQuirk.MEDIA_COL, IppQuirk.OMIT_TRAY_AND_BIN);
        }
        // Every other printer tries the media-col collection first. Both orders end with
        // OMIT_TRAY_AND_BIN, which sends neither attribute.
        return CollectionsKt.listOf(IppQuirk.MEDIA_COL, IppQuirk.LEGACY_TOP_LEVEL_MEDIA_SOURCE, IppQuirk.OMIT_TRAY_AND_BIN);
    }

    // ----- endpoints ---------------------------------------------------------------------------

    /**
     * Port and path of an endpoint written as "/path", ":port/path", "host:port/path" or
     * "ipp(s)://host:port/path". Missing parts give [defaultPort] and a null path.
     */
    public static Pair<Integer, String> parseHostPort(String endpoint, int defaultPort) {
        // Null or blank gives the default port and a null path.
        if (endpoint == null || endpoint.trim().isEmpty()) {
            return new Pair<>(defaultPort, null);
        }
        String rest = endpoint.trim();
        // Anything up to "://" is dropped, so the scheme never affects the port.
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        String authority;
        String path;
        // The first slash splits the authority from the path; with no slash there is no path.
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            authority = rest.substring(0, slash);
            path = rest.substring(slash);
        } else {
            authority = rest;
            path = null;
        }
        int port = defaultPort;
        int colon = authority.lastIndexOf(':');
        // The bracket check takes the port after a bracketed IPv6 host ("[v6]:8631"). It leaves
        // the default when the last colon lies inside the brackets.
        if (colon >= 0 && authority.indexOf(']') < colon) {
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException ignored) {
                // A port that is not a number, as in "host:abc/ipp" or "host:/ipp", falls back to
                // the default.
                port = defaultPort;
            }
        }
        return new Pair<>(port, path == null ? null : normalizeIppPath(path));
    }

    public static Pair<Integer, String> parseEndpoint(String endpoint, int defaultPort) {
        return parseHostPort(endpoint, defaultPort);
    }

    /** "/ipp/print" form: a leading slash, no query, no trailing slash except for the root. */
    public static String normalizeIppPath(String path) {
        // Null becomes "" and ends as "/".
        String p = path == null ? "" : path.trim();
        int query = p.indexOf('?');
        // The query is cut off first, so "ipp/print/?x=1" becomes "/ipp/print".
        if (query >= 0) {
            p = p.substring(0, query);
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // The loop stops at length 1, so "/" and "///" both end as "/".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public static String normalizePath(String path) {
        return normalizeIppPath(path);
    }

    /** The host as a URI writes it: an IPv6 literal goes in brackets. */
    public static String uriHost(String host) {
        // A host containing a colon and not starting with a bracket is taken as IPv6 and
        // bracketed. An already bracketed host is kept, so a second call gives the same result.
        return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    }

    /** An IPP POST connection; IPPS trusts any certificate and host name, as printers carry self-signed ones. */
    public static HttpURLConnection openConnection(int port, int connectTimeoutMs, int readTimeoutMs, String host, String path, boolean tls) throws IOException {
        // Host and path are normalised here, so callers may pass "ipp/print" or a path with a
        // query.
        URL url = new URL((tls ? "https" : "http") + "://" + uriHost(host.trim()) + ":" + port + normalizeIppPath(path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (tls && connection instanceof HttpsURLConnection) {
            // For IPPS the trust-all socket factory and the accept-all verifier are set before the
            // connection is used.
            Object factory = trustAllFactory.getValue();
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) factory);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(new AcceptAllHostnameVerifier());
        }
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx and its Location header reach the caller, where
        // requiresTls can spot a move to https or ipps.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/ipp");
        connection.setRequestProperty("Accept", "application/ipp");
        return connection;
    }

    /** A plain-HTTP answer that asks for TLS: 426 Upgrade Required, an Upgrade: TLS header, or a redirect to https/ipps. */
    public static boolean requiresTls(int responseCode, String location, String upgrade) {
        // A 426 is enough on its own, whatever the headers.
        if (responseCode == 426) {
            return true;
        }
        if (upgrade != null && upgrade.toUpperCase(Locale.ROOT).contains("TLS")) {
            return true;
        }
        boolean redirect = responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308;
        String target = location == null ? "" : location.trim().toLowerCase(Locale.ROOT);
        return redirect && (target.startsWith("https:") || target.startsWith("ipps:"));
    }

    public static boolean requiresTlsUpgrade(int responseCode, String location, String upgrade) {
        return requiresTls(responseCode, location, upgrade);
    }

    public static byte[] readAllBytes(InputStream input) throws IOException {
        // Reads in 8 KB chunks and closes the stream in finally, even when a read throws, so the
        // caller must not use the stream afterwards.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            input.close();
        }
    }

    // ----- requests ----------------------------------------------------------------------------

    public static byte[] buildGetPrinterAttributesRequest(int port, int versionMajor, int versionMinor, String host, String path, boolean tls) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(bytes);
            // 0x000B is IPP's Get-Printer-Attributes operation.
            writeHeader(out, versionMajor, versionMinor, 0x000B, port, host, path, tls);
            String[] requested = {"printer-make-and-model", "printer-info", "printer-name", "document-format-supported",
                    "sides-supported", "color-supported", "pwg-raster-document-resolution-supported",
                    "pwg-raster-document-type-supported", "urf-supported", "media-source-supported", "media-col-default",
                    "output-bin-supported", "output-bin-default"};
            // The list forms one multi-valued keyword attribute. The first value carries the name
            // "requested-attributes", and each later value has an empty name, which IPP reads as
            // another value of the same attribute.
            for (int i = 0; i < requested.length; i++) {
                writeString(out, 0x44, i == 0 ? "requested-attributes" : "", requested[i]);
            }
            // End-of-attributes tag; a request without it is incomplete.
            out.writeByte(0x03);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Print-Job request (without the document). The job's media source and output bin, when set
     * through sendDocument, go in as the quirk says: media-col/media-source, a top-level
     * media-source, or not at all.
     */
    public static byte[] buildPrintJobRequest(String host, int port, String path, int copies, String jobName, String documentFormat,
                                              DuplexMode duplexMode, int versionMajor, int versionMinor, boolean tls,
                                              String printerName, String printerModel, IppQuirk quirk) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(bytes);
            // 0x0002 is IPP's Print-Job operation; the document bytes are not part of this array.
            writeHeader(out, versionMajor, versionMinor, 0x0002, port, host, path, tls);
            writeString(out, 0x42, "requesting-user-name", "ZalleVex");
            // A null or empty job name becomes "ZalleVex-Print".
            writeString(out, 0x42, "job-name", jobName == null || jobName.isEmpty() ? "ZalleVex-Print" : jobName);
            writeString(out, 0x49, "document-format", documentFormat);
            // Starts the job-attributes group; copies, sides, media and bin must come after it,
            // not among the operation attributes.
            out.writeByte(0x02);
            // One copy or fewer sends no copies attribute, which leaves the printer's default.
            if (copies > 1) {
                writeInt(out, 0x21, "copies", copies);
            }
            // Null and ONE_SIDED send no sides attribute; any other mode is sent as one of the two
            // two-sided keywords.
            if (duplexMode != null && duplexMode != DuplexMode.ONE_SIDED) {
                writeString(out, 0x44, "sides", duplexMode == DuplexMode.TWO_SIDED_SHORT_EDGE ? "two-sided-short-edge" : "two-sided-long-edge");
            }
            // Read from the thread-local that sendDocument sets. Called any other way, both values
            // are null and neither tray nor bin is sent.
            String[] trayAndBin = jobTrayAndBin.get();
            String source = trayAndBin == null ? null : trayAndBin[0];
            String bin = trayAndBin == null ? null : trayAndBin[1];
            if (quirk != IppQuirk.OMIT_TRAY_AND_BIN) {
                if (source != null && !source.trim().isEmpty()) {
                    // MEDIA_COL writes a collection in order: begin tag named media-col, member
                    // name media-source, its keyword value, then the end tag. The receiver groups
                    // the member by that order; LEGACY_TOP_LEVEL_MEDIA_SOURCE writes a plain
                    // media-source instead.
                    if (quirk == IppQuirk.MEDIA_COL) {
                        writeString(out, 0x34, "media-col", "");
                        writeString(out, 0x4A, "", "media-source");
                        writeString(out, 0x44, "", source.trim());
                        writeString(out, 0x37, "", "");
                    } else {
                        writeString(out, 0x44, "media-source", source.trim());
                    }
                }
                // The bin is sent under either quirk that keeps tray and bin.
                if (bin != null && !bin.trim().isEmpty()) {
                    writeString(out, 0x44, "output-bin", bin.trim());
                }
            }
            out.writeByte(0x03);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeHeader(DataOutputStream out, int major, int minor, int operation, int port, String host, String path, boolean tls) throws IOException {
        out.writeByte(major);
        out.writeByte(minor);
        out.writeShort(operation);
        out.writeInt(1);
        out.writeByte(0x01);
        writeString(out, 0x47, "attributes-charset", "utf-8");
        writeString(out, 0x48, "attributes-natural-language", "en");
        writeString(out, 0x45, "printer-uri", (tls ? "ipps://" : "ipp://") + uriHost(host.trim()) + ":" + port + normalizeIppPath(path));
    }

    private static void writeString(DataOutputStream out, int tag, String name, String value) throws IOException {
        // Each attribute is written as tag, two-byte name length, name, two-byte value length and
        // value, big-endian as DataOutputStream writes.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(tag);
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        out.writeShort(valueBytes.length);
        out.write(valueBytes);
    }

    private static void writeInt(DataOutputStream out, int tag, String name, int value) throws IOException {
        // Integers always take a four-byte value after the name.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.writeByte(tag);
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        out.writeShort(4);
        out.writeInt(value);
    }

    // ----- responses ---------------------------------------------------------------------------

    /** Printer attributes of a successful Get-Printer-Attributes response; null for an error status or no IPP. */
    public static IppPrinterInfo parsePrinterInfo(String host, int port, String path, byte[] response) {
        // Fewer than 8 bytes cannot hold version, status and request id.
        if (response == null || response.length < 8) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(response);
        buf.getShort();
        int status = buf.getShort() & 0xFFFF;
        // Only status codes up to 0x00FF are successful, so any error status gives null; version
        // and request id are read only to skip past them.
        if (status > 0x00FF) {
            return null;
        }
        buf.getInt();
        Map<String, List<Object>> attrs = new LinkedHashMap<>();
        String name = "";
        String top = "";
        String member = "";
        int depth = 0;
        // Attributes are read until the end tag or until a length runs past the buffer. A
        // truncated reply keeps what was parsed so far.
        while (buf.hasRemaining()) {
            int tag = buf.get() & 0xFF;
            if (tag == 0x03) {
                break;
            }
            // Group delimiter tags carry no name or value and are skipped.
            if (tag <= 0x0F) {
                continue;
            }
            if (buf.remaining() < 2) {
                break;
            }
            int nameLength = buf.getShort() & 0xFFFF;
            if (buf.remaining() < nameLength + 2) {
                break;
            }
            byte[] nameBytes = new byte[nameLength];
            buf.get(nameBytes);
            int valueLength = buf.getShort() & 0xFFFF;
            if (buf.remaining() < valueLength) {
                break;
            }
            byte[] value = new byte[valueLength];
            buf.get(value);
            // An empty name marks another value of the previous attribute, so the old name is kept
            // and the value joins the same key.
            if (nameLength > 0) {
                name = new String(nameBytes, StandardCharsets.UTF_8);
            }
            // The name of the outermost collection becomes the key prefix. Each member value is
            // stored as "prefix/member", e.g. "media-col-default/media-source", and nested
            // collections keep the outer prefix.
            if (tag == 0x34) {
                if (depth == 0) {
                    top = name;
                }
                depth++;
                continue;
            }
            if (tag == 0x37) {
                depth = Math.max(0, depth - 1);
                continue;
            }
            if (tag == 0x4A) {
                member = new String(value, StandardCharsets.UTF_8);
                continue;
            }
            String key = depth > 0 ? top + "/" + member : name;
            Object decoded = decodeValue(tag, value);
            // Values that decodeValue cannot read are dropped, so an attribute with only such
            // values gets no entry.
            if (decoded != null) {
                List<Object> list = attrs.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    attrs.put(key, list);
                }
                list.add(decoded);
            }
        }
        LinkedHashSet<String> formats = strings(attrs, "document-format-supported");
        LinkedHashSet<String> sides = strings(attrs, "sides-supported");
        boolean duplex = false;
        // Any "two-sided..." keyword marks the printer as duplex.
        for (String side : sides) {
            if (side.startsWith("two-sided")) {
                duplex = true;
                break;
            }
        }
        List<Object> colorValues = attrs.get("color-supported");
        // Null when color-supported is missing or not a boolean, which keeps "unknown" apart from
        // false.
        Boolean color = colorValues != null && !colorValues.isEmpty() && colorValues.get(0) instanceof Boolean ? (Boolean) colorValues.get(0) : null;
        LinkedHashSet<Integer> pwgResolutions = new LinkedHashSet<>();
        List<Object> resolutions = attrs.get("pwg-raster-document-resolution-supported");
        if (resolutions != null) {
            for (Object resolution : resolutions) {
                if (resolution instanceof int[]) {
                    int[] r = (int[]) resolution;
                    // A resolution arrives as x, y and unit; unit 4 is dots per centimetre and is
                    // turned into dpi. For example 118 × 2.54 = 299.72, which rounds to 300. Only
                    // x is kept.
                    pwgResolutions.add(r[2] == 4 ? Math.round(r[0] * 2.54f) : r[0]);
                }
            }
        }
        LinkedHashSet<Integer> urfResolutions = new LinkedHashSet<>();
        LinkedHashSet<String> urfSpaces = new LinkedHashSet<>();
        for (String entry : strings(attrs, "urf-supported")) {
            String upper = entry.toUpperCase(Locale.ROOT);
            // "RS300-600" adds 300 and 600, and parts that are not numbers are skipped.
            if (upper.startsWith("RS")) {
                for (String dpi : upper.substring(2).split("-")) {
                    try {
                        urfResolutions.add(Integer.parseInt(dpi.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (upper.startsWith("W") || upper.contains("RGB") || upper.contains("GRAY") || upper.contains("CMYK")) {
                urfSpaces.add(entry.toLowerCase(Locale.ROOT));
            }
        }
        // An empty format list counts as PDF support. The default tray comes from
        // media-col-default first, then from media-source-default. Missing strings are "", never
        // null.
        return new IppPrinterInfo(host, port, normalizeIppPath(path), first(attrs, "printer-name"), first(attrs, "printer-make-and-model"),
                first(attrs, "printer-info"), formats.isEmpty() || containsIgnoreCase(formats, "application/pdf"),
                containsIgnoreCase(formats, "image/pwg-raster"), containsIgnoreCase(formats, "image/urf"), formats, duplex, sides, color,
                pwgResolutions, strings(attrs, "pwg-raster-document-type-supported"), urfResolutions, urfSpaces,
                strings(attrs, "media-source-supported"), firstOf(attrs, "media-col-default/media-source", "media-source-default"),
                strings(attrs, "output-bin-supported"), first(attrs, "output-bin-default"));
    }

    private static Object decodeValue(int tag, byte[] value) {
        switch (tag) {
            // Integer and enum values must be exactly four bytes; anything else is dropped.
            case 0x21:
            case 0x23:
                return value.length == 4 ? ByteBuffer.wrap(value).getInt() : null;
            case 0x22:
                // Boolean: one byte, and any non-zero byte is true.
                return value.length == 1 ? value[0] != 0 : null;
            case 0x32:
                // Resolution: nine bytes, giving x, y and the unit byte.
                if (value.length != 9) {
                    return null;
                }
                ByteBuffer r = ByteBuffer.wrap(value);
                return new int[]{r.getInt(), r.getInt(), r.get()};
            case 0x35:
            // Text or name with language: a length-prefixed language, which is skipped, then the
            // length-prefixed text. A length that overruns the value gives null.
            case 0x36: {
                if (value.length < 4) {
                    return null;
                }
                ByteBuffer t = ByteBuffer.wrap(value);
                int languageLength = t.getShort() & 0xFFFF;
                if (t.remaining() < languageLength + 2) {
                    return null;
                }
                t.position(t.position() + languageLength);
                int textLength = t.getShort() & 0xFFFF;
                if (t.remaining() < textLength) {
                    return null;
                }
                byte[] text = new byte[textLength];
                t.get(text);
                return new String(text, StandardCharsets.UTF_8).trim();
            }
            default:
                // The plain string value types are decoded as UTF-8 and trimmed.
                if (tag >= 0x40 && tag <= 0x49) {
                    return new String(value, StandardCharsets.UTF_8).trim();
                }
                return null;
        }
    }

    private static LinkedHashSet<String> strings(Map<String, List<Object>> attrs, String name) {
        // Keeps only non-empty strings, in first-seen order and without duplicates; a missing
        // attribute gives an empty set.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        List<Object> values = attrs.get(name);
        if (values != null) {
            for (Object value : values) {
                if (value instanceof String && !((String) value).isEmpty()) {
                    result.add((String) value);
                }
            }
        }
        return result;
    }

    private static String first(Map<String, List<Object>> attrs, String name) {
        LinkedHashSet<String> values = strings(attrs, name);
        // "" when the attribute is missing.
        return values.isEmpty() ? "" : values.iterator().next();
    }

    private static String firstOf(Map<String, List<Object>> attrs, String name, String other) {
        String value = first(attrs, name);
        // Falls back to the second name only when the first gives "".
        return value.isEmpty() ? first(attrs, other) : value;
    }

    private static boolean containsIgnoreCase(Iterable<String> values, String wanted) {
        for (String value : values) {
            if (value.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    // ----- running probes and jobs -------------------------------------------------------------

    /** Probes one printer (paths × IPP/IPPS × IPP 1.1/2.0); [hint] is its known endpoint path, if any. */
    public static IppPrinterInfo sendRequest(String host, int port, int timeoutMs, String hint) {
        // Calls the probe body directly, with null arguments, and casts what it returns.
        return (IppPrinterInfo) new IppProbeCoroutine(port, hint, host, timeoutMs, null).invoke(null, null);
    }

    public static IppPrinterInfo sendDefault(String host) {
        // Port 631, an 800 ms timeout and no path hint.
        return sendRequest(host, 631, 800, null);
    }

    /** Runs one Print-Job body with the job's media source and output bin (null leaves the printer's default). */
    public static IppJobResponse sendDocument(CropListener job, String mediaSource, String outputBin) {
        // Set just around the job's run and removed in finally, so a later job on the same thread
        // never inherits this tray or bin.
        jobTrayAndBin.set(new String[]{mediaSource, outputBin});
        try {
            return (IppJobResponse) job.invoke(null, null);
        } finally {
            jobTrayAndBin.remove();
        }
    }

    /** Sends a ready document (the gateway's forwarded job) as one Print-Job. */
    public static IppJobResponse sendRequest(PrintRequest request) {
        File file = null;
        try {
            // The payload goes into a temp file because the job body takes a File. The file is
            // deleted in finally, whether the job returns or throws.
            file = File.createTempFile("zallevex_ipp_", ".job");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(request.getPayload());
            }
            // A null path is passed as "", and the copy count is raised to at least 1.
            CropListener job = new CropListener(request.getPort(), request.getPath() == null ? "" : request.getPath(), request.getDestination(),
                    "", "", file, null, Math.max(1, request.getCopies()), request.getJobName(), request.getDocumentFormat(),
                    request.getDuplexMode(), null);
            return sendDocument(job, request.getMediaSource(), request.getOutputBin());
        } catch (IOException e) {
            String message = e.getLocalizedMessage();
            // An IOException becomes a failed response with code -1 and its message, or the
            // exception's class name when there is no message; other exceptions pass through.
            return new IppJobResponse(false, -1, message == null ? e.getClass().getSimpleName() : message);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
