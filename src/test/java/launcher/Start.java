package launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import standin.fonts.FontServer;
import standin.licence.LicenceServer;
import standin.printer.LoopbackPrinter;
import standin.remote.LocalBroker;

/**
 * The start: runs MainActivity in its host (Robolectric) and plays the host's part from standard
 * input (see {@link Session} for the commands). The one optional argument is a file that the app
 * gets as a VIEW intent, as if another app had opened it with this one.
 *
 * <p>Before the app starts, the stand-ins of stubs/host come up on this machine and the settings
 * point the app at them: the LAN printer on 127.0.0.2 (raw 9100, IPP 631; jobs are also written to
 * the folder of the setting start.spool, by default start-spool in the working directory), the
 * licence server (always refuses), the relay's MQTT broker, the font server (serves this machine's
 * TrueType fonts), and the printer scan limited to 127.0.0.x. A setting the JVM already has (for
 * example from JAVA_TOOL_OPTIONS=-Dzallevex.brokers=...) is left as given.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launcher.file", new File(args[0]).getAbsolutePath());
        }
        standIns();
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void standIns() throws IOException {
        try {
            LoopbackPrinter printer = LoopbackPrinter.start();
            File spool = new File(System.getProperty("start.spool", "start-spool"));
            spool.mkdirs();
            printer.spoolDir = spool;
            System.out.println("stand-in printer " + printer.model + " on " + LoopbackPrinter.HOST
                    + " (raw 9100, IPP 631), jobs in " + spool.getAbsolutePath());
        } catch (IOException e) {
            System.out.println("stand-in printer not started: " + e);
        }
        setting("zallevex.licence.urls", new LicenceServer().url());
        setting("zallevex.brokers", LocalBroker.start().url());
        FontServer fonts = new FontServer("127.0.0.1");
        Path fontDir = Paths.get("/usr/share/fonts");
        if (Files.isDirectory(fontDir)) {
            try (Stream<Path> found = Files.walk(fontDir)) {
                found.filter(p -> p.toString().toLowerCase().endsWith(".ttf"))
                        .forEach(p -> fonts.serve(p.getFileName().toString(), p.toFile()));
            }
        }
        setting("zallevex.fonts.hosts", fonts.baseUrl());
        setting("zallevex.discovery.subnet", "127.0.0");
    }

    private static void setting(String name, String value) {
        if (System.getProperty(name) == null) System.setProperty(name, value);
        System.out.println(name + "=" + System.getProperty(name));
    }
}
