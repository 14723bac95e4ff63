/*
 * The constructor binds the raw socket, starts a daemon thread that hands each accepted connection
 * to a daemon reader of its own, and starts the IPP HttpServer unless its port is 0. A reader
 * appends each chunk, rescans everything received so far for complete @PJL INFO lines, and answers
 * only those past its answered count, so a query split across reads is answered once its newline
 * arrives. A connection is recorded and spooled only after its stream ends or fails. The IPP
 * handler splits the header, the attribute groups and the trailing document, builds the reply by
 * operation, then records the request. jobs() polls the shared list every 20 ms, and the volatile
 * state fields are read afresh for each answer.
 */
package standin.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a LAN laser printer on loopback (127.0.0.2 by default: the app treats 127.0.0.1 as
 * its demo printer). Raw port 9100 keeps the bytes of every connection, answers PJL INFO ID, INFO
 * CONFIG and INFO STATUS queries from the printer's own state, and prints PCL raster jobs (PackBits,
 * uncompressed, Brother's 1030 line edits) into pages of rows. IPP (port 631 unless told otherwise)
 * answers Get-Printer-Attributes from the same state and keeps every Print-Job with its attributes
 * and document; it can refuse media-col, as some firmware does, so the app's retries can be seen.
 */
public final class LoopbackPrinter implements AutoCloseable {
    public static final String HOST = "127.0.0.2";

    /** One connection to port 9100 as the printer received it. */
    public static final class RawConnection {
        public final byte[] bytes;

        public RawConnection(byte[] bytes) {
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }

        /** A print job (a PJL JOB or raster data), as opposed to a status query or a reset. */
        public boolean isJob() {
            String text = text();
            return text.contains("@PJL JOB") || text.contains("\u001B*r");
        }

        /** The pages this job prints. */
        public List<Page> pages() {
            return PclRaster.decode(bytes);
        }
    }

    /** One printed page: rows of 1-bit pixels, MSB first, 1 = black. */
    public static final class Page {
        public final List<byte[]> rows = new ArrayList<>();

        public boolean isBlack(int x, int y) {
            if (y < 0 || y >= rows.size()) {
                return false;
            }
            byte[] row = rows.get(y);
            int index = x >> 3;
            return x >= 0 && index < row.length && ((row[index] >> (7 - (x & 7))) & 1) == 1;
        }

        public long blackPixels() {
            long count = 0;
            for (byte[] row : rows) {
                for (byte b : row) {
                    count += Integer.bitCount(b & 0xFF);
                }
            }
            return count;
        }
    }

    /** One IPP request as received: operation, attributes by name (collection members as "col/member"), document. */
    public static final class IppRequest {
        public final int versionMajor;
        public final int operation;
        public final Map<String, List<Object>> attributes;
        public final byte[] document;
        public final int status;

        IppRequest(int versionMajor, int operation, Map<String, List<Object>> attributes, byte[] document, int status) {
            this.versionMajor = versionMajor;
            this.operation = operation;
            this.attributes = attributes;
            this.document = document;
            this.status = status;
        }

        public Object first(String name) {
            List<Object> values = attributes.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    // The printer's state, which the tests may set before the app asks.
    public volatile String model = "Brother HL-L2350DW series";
    public volatile boolean duplex = true;
    public volatile List<String> documentFormats = Arrays.asList("application/pdf", "image/pwg-raster", "application/octet-stream");
    public volatile List<String> mediaSources = Arrays.asList("auto", "tray-1", "manual");
    public volatile List<String> outputBins = Arrays.asList("face-down", "face-up");
    /** Print-Job with media-col gets client-error-attributes-or-values-not-supported (0x040B). */
    public volatile boolean rejectMediaCol;

    /** When set, each raw connection and each IPP document is also written there (job-N.prn, ipp-N.bin). */
    public volatile java.io.File spoolDir;

    public final List<RawConnection> rawConnections = Collections.synchronizedList(new ArrayList<>());
    public final List<IppRequest> ippRequests = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket rawServer;
    private final HttpServer ippServer;
    private final String host;
    private volatile boolean closed;

    private LoopbackPrinter(String host, int rawPort, int ippPort) throws IOException {
        this.host = host;
        InetAddress address = InetAddress.getByName(host);
        rawServer = new ServerSocket();
        rawServer.setReuseAddress(true);
        rawServer.bind(new InetSocketAddress(address, rawPort));
        Thread acceptor = new Thread(this::acceptRaw, "loopback-printer-9100");
        acceptor.setDaemon(true);
        acceptor.start();
        if (ippPort > 0) {
            ippServer = HttpServer.create(new InetSocketAddress(address, ippPort), 16);
            ippServer.createContext("/", this::handleIpp);
            ippServer.start();
        } else {
            ippServer = null;
        }
    }

    /** Raw 9100 and IPP 631 on 127.0.0.2. */
    public static LoopbackPrinter start() throws IOException {
        return new LoopbackPrinter(HOST, 9100, 631);
    }

    /** [ippPort] 0 leaves IPP off. */
    public static LoopbackPrinter start(String host, int rawPort, int ippPort) throws IOException {
        return new LoopbackPrinter(host, rawPort, ippPort);
    }

    public String host() {
        return host;
    }

    /** The connections that carried a print job, oldest first; waits up to [timeoutMs] for [count] of them. */
    public List<RawConnection> jobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<RawConnection> jobs = new ArrayList<>();
            synchronized (rawConnections) {
                for (RawConnection connection : rawConnections) {
                    if (connection.isJob()) {
                        jobs.add(connection);
                    }
                }
            }
            if (jobs.size() >= count || System.currentTimeMillis() > end) {
                return jobs;
            }
            Thread.sleep(20);
        }
    }

    /** The IPP requests with [operation], oldest first. */
    public List<IppRequest> ipp(int operation) {
        List<IppRequest> result = new ArrayList<>();
        synchronized (ippRequests) {
            for (IppRequest request : ippRequests) {
                if (request.operation == operation) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        rawServer.close();
        if (ippServer != null) {
            ippServer.stop(0);
        }
    }

    // ----- raw 9100 ----------------------------------------------------------------------------

    private void acceptRaw() {
        while (!closed) {
            try {
                Socket socket = rawServer.accept();
                Thread reader = new Thread(() -> readRaw(socket), "loopback-printer-job");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readRaw(Socket socket) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[65536];
            int answered = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                received.write(buffer, 0, read);
                List<String> queries = pjlQueries(received.toByteArray());
                for (; answered < queries.size(); answered++) {
                    out.write(answer(queries.get(answered)).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // A reset from the client ends the job like a close.
        }
        rawConnections.add(new RawConnection(received.toByteArray()));
        spool("job-" + rawConnections.size() + ".prn", received.toByteArray());
    }

    private void spool(String name, byte[] bytes) {
        java.io.File dir = spoolDir;
        if (dir != null) {
            try {
                java.nio.file.Files.write(new java.io.File(dir, name).toPath(), bytes);
            } catch (IOException ignored) {
                // The job stays in memory.
            }
        }
    }

    /**
     * Runs the printer on its own: java -cp target/test-classes standin.printer.LoopbackPrinter
     * [host] [rawPort] [ippPort] [spoolDir] (defaults 127.0.0.2 9100 631, no spool folder).
     */
    public static void main(String[] args) throws Exception {
        LoopbackPrinter printer = start(args.length > 0 ? args[0] : HOST, args.length > 1 ? Integer.parseInt(args[1]) : 9100,
                args.length > 2 ? Integer.parseInt(args[2]) : 631);
        if (args.length > 3) {
            printer.spoolDir = new java.io.File(args[3]);
            printer.spoolDir.mkdirs();
        }
        System.out.println("loopback printer on " + printer.host + " (" + printer.model + ")");
        Thread.currentThread().join();
    }

    /** "@PJL INFO ..." query lines in what arrived so far (only whole lines). */
    private static List<String> pjlQueries(byte[] bytes) {
        List<String> queries = new ArrayList<>();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int from = 0;
        while (true) {
            int at = text.indexOf("@PJL INFO", from);
            if (at < 0) {
                return queries;
            }
            int end = text.indexOf('\n', at);
            if (end < 0) {
                return queries;
            }
            queries.add(text.substring(at, end).trim());
            from = end;
        }
    }

    private String answer(String query) {
        String upper = query.toUpperCase();
        if (upper.startsWith("@PJL INFO ID")) {
            return "@PJL INFO ID\r\n\"" + model + "\"\r\n\f";
        }
        if (upper.startsWith("@PJL INFO CONFIG")) {
            return "@PJL INFO CONFIG\r\nIN TRAYS [1 ENUMERATED]\r\n\tINTRAY1 PC\r\n" + (duplex ? "DUPLEX\r\n" : "")
                    + "MEMORY=65536\r\n\f";
        }
        if (upper.startsWith("@PJL INFO STATUS")) {
            return "@PJL INFO STATUS\r\nCODE=10001\r\nDISPLAY=\"READY\"\r\nONLINE=TRUE\r\n\f";
        }
        return query + "\r\n?\r\n\f";
    }

    // ----- IPP ---------------------------------------------------------------------------------

    private void handleIpp(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!"POST".equals(exchange.getRequestMethod()) || body.length < 9) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(body);
        int major = buf.get();
        int minor = buf.get();
        int operation = buf.getShort() & 0xFFFF;
        int requestId = buf.getInt();
        Map<String, List<Object>> attributes = IppCodec.readAttributes(buf);
        byte[] document = Arrays.copyOfRange(body, buf.position(), body.length);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(response);
        int status;
        if (operation == 0x000B) {
            status = 0;
            IppCodec.header(out, major, minor, status, requestId);
            out.writeByte(0x04);
            printerAttributes(out, exchange.getRequestURI().getPath());
        } else if (operation == 0x0002) {
            status = rejectMediaCol && attributes.containsKey("media-col") ? 0x040B : 0;
            IppCodec.header(out, major, minor, status, requestId);
            if (status == 0) {
                out.writeByte(0x02);
                // An accepted job reports job-state 5 (processing) and can't be queried later,
                // because every other operation gets 0x0501; a real IPP printer answers
                // Get-Job-Attributes and moves the job on.
                IppCodec.integer(out, 0x21, "job-id", ippRequests.size() + 1);
                IppCodec.integer(out, 0x23, "job-state", 5);
            }
        } else {
            status = 0x0501;
            IppCodec.header(out, major, minor, status, requestId);
        }
        out.writeByte(0x03);
        ippRequests.add(new IppRequest(major, operation, attributes, document, status));
        if (operation == 0x0002 && status == 0) {
            spool("ipp-" + ippRequests.size() + ".bin", document);
        }
        byte[] bytes = response.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/ipp");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void printerAttributes(DataOutputStream out, String path) throws IOException {
        IppCodec.string(out, 0x45, "printer-uri-supported", "ipp://" + host + path);
        IppCodec.string(out, 0x42, "printer-name", "loopback");
        IppCodec.string(out, 0x41, "printer-make-and-model", model);
        IppCodec.string(out, 0x41, "printer-info", model);
        IppCodec.strings(out, 0x49, "document-format-supported", documentFormats);
        IppCodec.strings(out, 0x44, "sides-supported", duplex
                ? Arrays.asList("one-sided", "two-sided-long-edge", "two-sided-short-edge") : Collections.singletonList("one-sided"));
        out.writeByte(0x22);
        out.writeShort("color-supported".length());
        out.writeBytes("color-supported");
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(0x32);
        out.writeShort("pwg-raster-document-resolution-supported".length());
        out.writeBytes("pwg-raster-document-resolution-supported");
        out.writeShort(9);
        out.writeInt(300);
        out.writeInt(300);
        out.writeByte(3);
        IppCodec.strings(out, 0x44, "pwg-raster-document-type-supported", Arrays.asList("black_1", "sgray_8"));
        IppCodec.strings(out, 0x44, "media-source-supported", mediaSources);
        IppCodec.string(out, 0x34, "media-col-default", "");
        IppCodec.string(out, 0x4A, "", "media-source");
        IppCodec.string(out, 0x44, "", mediaSources.isEmpty() ? "auto" : mediaSources.get(0));
        IppCodec.string(out, 0x37, "", "");
        IppCodec.strings(out, 0x44, "output-bin-supported", outputBins);
        IppCodec.string(out, 0x44, "output-bin-default", outputBins.isEmpty() ? "face-down" : outputBins.get(0));
    }

    /** The little of IPP's binary encoding the printer needs. */
    static final class IppCodec {
        static void header(DataOutputStream out, int major, int minor, int status, int requestId) throws IOException {
            out.writeByte(major);
            out.writeByte(minor);
            out.writeShort(status);
            out.writeInt(requestId);
            out.writeByte(0x01);
            string(out, 0x47, "attributes-charset", "utf-8");
            string(out, 0x48, "attributes-natural-language", "en");
        }

        static void string(DataOutputStream out, int tag, String name, String value) throws IOException {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            out.writeByte(tag);
            out.writeShort(n.length);
            out.write(n);
            out.writeShort(v.length);
            out.write(v);
        }

        static void strings(DataOutputStream out, int tag, String name, List<String> values) throws IOException {
            for (int i = 0; i < values.size(); i++) {
                string(out, tag, i == 0 ? name : "", values.get(i));
            }
        }

        static void integer(DataOutputStream out, int tag, String name, int value) throws IOException {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.writeByte(tag);
            out.writeShort(n.length);
            out.write(n);
            out.writeShort(4);
            out.writeInt(value);
        }

        /** Attribute groups up to end-of-attributes; integers as Integer, the rest as String. */
        static Map<String, List<Object>> readAttributes(ByteBuffer buf) {
            Map<String, List<Object>> attributes = new LinkedHashMap<>();
            String name = "";
            String collection = "";
            String member = "";
            int depth = 0;
            while (buf.hasRemaining()) {
                int tag = buf.get() & 0xFF;
                if (tag == 0x03) {
                    break;
                }
                if (tag <= 0x0F) {
                    continue;
                }
                byte[] n = new byte[buf.getShort() & 0xFFFF];
                buf.get(n);
                byte[] v = new byte[buf.getShort() & 0xFFFF];
                buf.get(v);
                if (n.length > 0) {
                    name = new String(n, StandardCharsets.UTF_8);
                }
                if (tag == 0x34) {
                    if (depth++ == 0) {
                        collection = name;
                        attributes.computeIfAbsent(collection, k -> new ArrayList<>()).add("");
                    }
                    continue;
                }
                if (tag == 0x37) {
                    depth = Math.max(0, depth - 1);
                    continue;
                }
                if (tag == 0x4A) {
                    member = new String(v, StandardCharsets.UTF_8);
                    continue;
                }
                Object value = (tag == 0x21 || tag == 0x23) && v.length == 4 ? (Object) ByteBuffer.wrap(v).getInt()
                        : new String(v, StandardCharsets.UTF_8);
                String key = depth > 0 ? collection + "/" + member : name;
                attributes.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
            return attributes;
        }
    }
}
