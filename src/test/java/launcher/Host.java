/*
 * Wraps one MainActivity built by Robolectric's ActivityController so tests can act as a user:
 * start it with or without a file, find views by resource id name or by quoted text, tap,
 * long-press and type, answer the file picker, press dialog buttons and list items, and dump or
 * draw what is shown. Every action runs the main looper afterwards through waitFor, so posted work
 * settles before the next step. waitUntil polls in wall-clock time, which gives replies from other
 * threads time to arrive. Lookups search the dialog on top first, then the activity's window.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.zallevex.brotherprint.ui.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for one MainActivity in Robolectric: built by the activity controller, touched
 * through its views, its file picker answered, its dialogs pressed, its main looper run. The start
 * (Session) and the screen's tests drive the app through this one class.
 */
public final class Host {
    /**
     * Public so tests can drive lifecycle steps themselves; finish uses it to pause, stop and
     * destroy.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * The last toast that show has reported, so each toast appears in one dump only.
     */
    private Toast shownToast;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app; with a file, the file arrives as a VIEW intent. */
    public static Host start(File file) {
        // Without a file this is a plain MAIN intent; with one it is a VIEW intent whose type
        // comes from mimeType and is null for an unknown extension.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (file != null) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file.getAbsoluteFile()), mimeType(file.getName()));
        }
        return start(intent);
    }

    public static Host start(Intent intent) {
        // setup takes the activity through create, start, resume and visible, and waitFor(0) then
        // runs what the start posted.
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
        host.waitFor(0);
        return host;
    }

    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Runs what is due on the main looper; with ms > 0, keeps the host's clock in step while others work. */
    public void waitFor(long ms) {
        // With ms 0 the body runs once: one 10 ms slice of looper time and no sleep. With ms 100
        // there are about ten rounds, each advancing the looper 10 ms and sleeping 10 ms of real
        // time, so other threads progress alongside.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (ms > 0) sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when ms pass first. */
    public boolean waitUntil(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any waiting, so one that already holds returns at once;
        // otherwise 20 ms slices run until it holds, and false comes back once the deadline has
        // passed at a check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitFor(20);
        }
        return true;
    }

    public void tap(String view) {
        click(find(view), false);
    }

    public void longPress(String view) {
        click(find(view), true);
    }

    /**
     * setText calls the field's text watchers straight away, and waitFor(0) then runs what they
     * posted.
     */
    public void type(String view, String text) {
        ((EditText) find(view)).setText(text);
        waitFor(0);
    }

    private void click(View view, boolean longPress) {
        // A disabled view throws instead of being clicked, so a tap that a user could not make
        // fails the test.
        if (!view.isEnabled()) throw new IllegalStateException("view is disabled");
        if (longPress) view.performLongClick(); else view.performClick();
        waitFor(0);
    }

    /** Answers the file picker the app opened last: RESULT_OK with the files, or RESULT_CANCELED with none. */
    public void pick(File... files) {
        // The shadow hands out each started-for-result intent once, so every call answers a
        // different, newer request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no file picker open");
        if (files.length == 0) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            Intent data = new Intent();
            ClipData clip = null;
            // The first file becomes both the data URI and the first clip item, and later files
            // are added as clip items; for two files, data holds the first and the clip holds
            // both.
            for (File file : files) {
                Uri uri = Uri.fromFile(file.getAbsoluteFile());
                if (clip == null) {
                    data.setData(uri);
                    clip = ClipData.newRawUri("picked", uri);
                } else {
                    clip.addItem(new ClipData.Item(uri));
                }
            }
            data.setClipData(clip);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        }
        waitFor(0);
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        // Only a showing dialog counts: if the latest dialog is closed, null comes back even when
        // an earlier one is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void button(String which) {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("no dialog with buttons on top");
        // Any name other than positive or negative selects the neutral button.
        int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        ((AlertDialog) dialog).getButton(button).performClick();
        waitFor(0);
    }

    public void item(int index) {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("no list dialog on top");
        // Rows are clicked by index through the dialog's shadow, the same numbering show prints.
        shadowOf((AlertDialog) dialog).clickOnItem(index);
        waitFor(0);
    }

    /** The text of a view on top (id name or "text"), or of the screen's view of that id. */
    public String text(String view) {
        // Throws ClassCastException when the match is not a TextView, and IllegalArgumentException
        // from find when nothing matches.
        return ((TextView) find(view)).getText().toString();
    }

    public View find(String name) {
        // The top window is searched first, so while a dialog shows, a name present in both
        // resolves to the dialog's view; with no dialog, the screen is simply searched twice.
        View view = search(topWindow(), name);
        if (view == null) view = search(activity.getWindow().getDecorView(), name);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    private View topWindow() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private View search(View view, String name) {
        // A hidden view and its whole subtree are skipped, so an id inside a GONE layout is never
        // found.
        if (!view.isShown()) return null;
        // A name in double quotes must equal a TextView's full text wrapped in quotes, so "Next"
        // matches a view reading Next; any other name is compared with the resource entry name.
        boolean byText = name.startsWith("\"");
        if (byText ? view instanceof TextView && name.equals("\"" + ((TextView) view).getText() + "\"")
                : name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the screen, the dialog on top and the latest toast (once) show, a view a line. */
    public String show() {
        StringBuilder out = new StringBuilder("screen:\n");
        print(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            // List rows are printed with their indices, the numbers item and the tests' row
            // searches use.
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
                if (items != null) {
                    for (int i = 0; i < items.length; i++) out.append("  item ").append(i).append(" \"").append(items[i]).append("\"\n");
                }
            }
            print(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is reported only the first time show sees it.
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("toast: \"").append(flat(ShadowToast.getTextOfLatestToast())).append("\"\n");
        }
        return out.toString();
    }

    private void print(View view, StringBuilder out) {
        // Hidden views and their children are left out of the dump.
        if (!view.isShown()) return;
        String text = view instanceof TextView ? flat(((TextView) view).getText()) : "";
        // A view gets a line only when it shows text or has an id from the app's own package, so
        // unnamed framework containers add nothing.
        if (!text.isEmpty() || appId(view)) {
            String id = idName(view);
            out.append("  ").append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            // Edit fields print their text even when empty, as "".
            if (!text.isEmpty() || view instanceof EditText) out.append(" \"").append(text).append('"');
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            if (!view.isEnabled()) out.append(" (disabled)");
            // Views that are neither text nor layouts, such as image views, add their size in
            // pixels.
            if (!(view instanceof TextView) && !(view instanceof ViewGroup)) {
                out.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
    }

    /** Saves the top window (for the screen, its whole scrolling content) as a PNG. */
    public Bitmap png(File file) throws Exception {
        View window = topWindow();
        ScrollView scroll = firstScrollView(window);
        // When the scroll view's child is taller than the scroll view, that child is drawn
        // instead, so the whole content is captured, not just the visible part.
        if (scroll != null && scroll.getChildCount() > 0 && scroll.getChildAt(0).getHeight() > scroll.getHeight()) {
            window = scroll.getChildAt(0);
        }
        // Each side is clamped to at least 1 because createBitmap rejects a zero width or height,
        // as a view that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        window.draw(new Canvas(bitmap));
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    private static ScrollView firstScrollView(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = firstScrollView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean appId(View view) {
        try {
            // An id counts as the app's only when its resource package equals the app's package;
            // any lookup failure counts as no.
            return idName(view) != null && activity.getPackageName().equals(activity.getResources().getResourcePackageName(view.getId()));
        } catch (RuntimeException unnamed) {
            return false;
        }
    }

    private String idName(View view) {
        // An id whose top 8 bits are zero, like those from View.generateViewId, has no resource
        // entry, so null comes back without a lookup.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) return null;
        try {
            return activity.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return null;
        }
    }

    private static String flat(CharSequence text) {
        // Newlines become a backslash and n, so each view stays on one line of the dump.
        return text == null ? "" : text.toString().replace("\n", "\\n");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so later code can still see it, and the wait loop
            // itself carries on.
            Thread.currentThread().interrupt();
        }
    }

    static String mimeType(String file) {
        String name = file.toLowerCase(Locale.ROOT);
        // The extension is whatever follows the last dot, so a name without a dot is taken whole;
        // an unlisted extension gives null, and the intent then has no type.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "txt": return "text/plain";
            case "csv": return "text/csv";
            case "rtf": return "application/rtf";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default: return null;
        }
    }
}
