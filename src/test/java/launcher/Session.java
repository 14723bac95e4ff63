package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.printer.ShadowPrintSpooler;
import standin.render.ShadowPdfDocument;
import standin.render.ShadowPdfRenderer;

/**
 * One run of the app, driven by lines on standard input (the host's part, see {@link Host}):
 * <pre>
 * tap VIEW            click a view           long VIEW        long-press a view
 * type VIEW TEXT      set a field's text     pick [FILE...]   answer the open file picker (none: cancel)
 * button positive|negative|neutral           item N           press the top dialog's button / list item N
 * wait MS             let the main looper run while background work goes on
 * show                print the screen, the dialog on top and the latest toast
 * png FILE            save the top window as a PNG            quit
 * </pre>
 * VIEW is a view's id name (btnPrintNow) or, for views made in code, its text in quotes ("Next").
 * Android's print spooler and PdfRenderer are the stand-ins of stubs/host (Robolectric shadows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp", shadows = {ShadowPrintSpooler.class, ShadowPdfRenderer.class,
        ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class Session {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("launcher.file");
        Host host = Host.start(file == null ? null : new File(file));
        host.waitFor(200);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (!command(host, line)) break;
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
            System.out.flush();
        }
        host.finish();
    }

    private static boolean command(Host host, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": host.tap(rest); break;
            case "long": host.longPress(rest); break;
            case "type": {
                int cut = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
                host.type(cut > 0 ? rest.substring(0, cut) : rest, cut > 0 ? rest.substring(cut).trim() : "");
                break;
            }
            case "pick": {
                List<File> files = new ArrayList<>();
                for (String path : rest.split("\\s+")) if (!path.isEmpty()) files.add(new File(path));
                host.pick(files.toArray(new File[0]));
                break;
            }
            case "button": host.button(rest); break;
            case "item": host.item(Integer.parseInt(rest)); break;
            case "wait": host.waitFor(Long.parseLong(rest)); break;
            case "show": System.out.print(host.show()); break;
            case "png": {
                File out = new File(rest);
                android.graphics.Bitmap bitmap = host.png(out);
                System.out.println("saved " + out.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                break;
            }
            case "quit": return false;
            default: System.out.println("! unknown command");
        }
        return true;
    }
}
