package standin.fonts;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * Stand-in (host side) for the font hosts FontDownloader and the font index download use: an HTTP
 * server on loopback that serves copies of fonts this machine has. Each served file name (the
 * names the app asks for, e.g. open_sans_latin.ttf) stands for a local font file;
 * /downloads/fonts/fonts_index.json lists, as the app reads it ({"version": 4, "fonts": {name:
 * file}}), every family name of the served fonts, lower-cased, with its file. Unknown files get
 * 404. Point the app at it with the setting zallevex.fonts.hosts = {@link #baseUrl()}.
 */
public final class FontServer implements AutoCloseable {
    private final Map<String, File> files = new LinkedHashMap<>();
    private final HttpServer server;
    private int requests;

    public FontServer(String host) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        server.createContext("/downloads/fonts/", exchange -> {
            synchronized (this) {
                requests++;
            }
            String name = exchange.getRequestURI().getPath().substring("/downloads/fonts/".length());
            byte[] body;
            File file;
            synchronized (files) {
                file = files.get(name);
            }
            if (name.equals("fonts_index.json")) {
                body = index().getBytes(StandardCharsets.UTF_8);
            } else if (file != null) {
                body = Files.readAllBytes(file.toPath());
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves the local font [local] under the file name [fileName]. */
    public FontServer serve(String fileName, File local) {
        synchronized (files) {
            files.put(fileName, local);
        }
        return this;
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public synchronized int requests() {
        return requests;
    }

    /** The index: family, full and typographic family names of every served font → its file name. */
    String index() throws IOException {
        StringBuilder json = new StringBuilder("{\"version\": 4, \"fonts\": {");
        boolean first = true;
        Map<String, File> copy;
        synchronized (files) {
            copy = new LinkedHashMap<>(files);
        }
        for (Map.Entry<String, File> e : copy.entrySet()) {
            try (TrueTypeFont font = new TTFParser().parse(new RandomAccessReadBufferedFile(e.getValue()))) {
                NamingTable names = font.getNaming();
                for (String name : new String[]{names.getFontFamily(), names.getPostScriptName(), names.getName(4, 3, 1, 0x409)}) {
                    if (name == null || name.isBlank()) continue;
                    json.append(first ? "" : ", ").append('"').append(name.trim().toLowerCase(Locale.US).replace("\"", "")).append("\": \"").append(e.getKey()).append('"');
                    first = false;
                }
            }
        }
        return json.append("}}").toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
