/*
 * Imports a user-picked font file from a content Uri into the app's fonts directory and registers
 * it under every family name it carries. The copy is checked for size and for being a loadable
 * font, and any rejected or failed copy is deleted. On success the typeface goes into FontHelper's
 * in-memory maps and into a user_fonts.json index, all under FontHelper's locks. The result is a
 * display name chosen from the font's names, or null on any failure. The coroutine machinery only
 * re-creates the lambda with the same inputs and runs the body, which never suspends.
 */
package app.preview;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import app.convert.DocumentConverter;
import app.convert.FontHelper;

import com.zallevex.brotherprint.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

/**
 * fontPath supplies both the stored file name and a fallback display name; uri is where the bytes
 * are read from.
 */
public final class UserFontLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Uri uri;
    public final String fontPath;

    public UserFontLoader(MainActivity activity, Uri uri, String fontPath, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.uri = uri;
        this.fontPath = fontPath;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((UserFontLoader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UserFontLoader(this.activity, this.uri, this.fontPath, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The activity serves as the Context for files, the content resolver and font loading.
        Context context = this.activity;
        Uri uri = this.uri;
        String fontPath = this.fontPath;
        // Fonts are loaded first, presumably so the registry maps exist before the new entries are
        // added below.
        DocumentConverter.ensureFontsLoaded(context);
        File fontsDir = new File(context.getFilesDir(), "fonts");
        if (!fontsDir.exists()) {
            fontsDir.mkdirs();
        }
        // Both separators are stripped, so "dir/sub\\My Font.ttf" yields "My Font.ttf".
        String baseName = StringsKt.substringAfterLast(fontPath, '/', fontPath);
        String plainName = StringsKt.substringAfterLast(baseName, '\\', baseName);
        // Every character other than ASCII letters, digits, dot, underscore, hyphen or the CJK
        // range U+4E00 to U+9FA5 becomes an underscore, so "My Font.ttf" turns into "My_Font.ttf".
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]");
        String safeName = pattern.matcher(plainName).replaceAll("_");
        // Reached only when fontPath ends in a separator, because replaceAll keeps the length
        // unchanged.
        if (safeName.length() == 0) {
            safeName = "custom.ttf";
        }
        // The prefix check is case-sensitive; for example "My_Font.ttf" becomes
        // "user_My_Font.ttf", while "user_x.ttf" keeps its name. Any existing file with the same
        // name is overwritten.
        if (!StringsKt.startsWith(safeName, "user_", false)) {
            safeName = "user_".concat(safeName);
        }
        File fontFile = new File(fontsDir, safeName);
        try {
            // A null stream returns null before any file is created.
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            long total;
            // try-with-resources closes both streams before the size and format checks read the
            // file.
            try (InputStream source = input; FileOutputStream output = new FileOutputStream(fontFile)) {
                byte[] buffer = new byte[16384];
                total = 0L;
                while (true) {
                    int read = source.read(buffer);
                    // A read of 0 also ends the loop, treating it like end of stream.
                    if (read <= 0) {
                        break;
                    }
                    total += (long) read;
                    // Files larger than 48 MiB are rejected
                    if (total > 50331648L) {
                        total = -1L;
                        break;
                    }
                    // The chunk that crosses the limit is never written, and a total of -1 then
                    // fails the check below.
                    output.write(buffer, 0, read);
                }
            }
            // Copies under 10000 bytes, oversized copies marked -1, and files isFontFile rejects
            // are all deleted and give null.
            if (total >= 10000L && DocumentConverter.isFontFile(fontFile)) {
                Typeface typeface = Typeface.createFromFile(fontFile);
                if (typeface == null) {
                    fontFile.delete();
                    return null;
                }
                // Copied into a mutable set, which merges duplicate names and keeps their order,
                // so the display name can be added below.
                Set<String> names = CollectionsKt.toMutableSet(DocumentConverter.readFontFamilyNames(fontFile));
                // This uses the full fontPath, not the cleaned file name, so only the last
                // extension is removed and any directory part stays; for example " My Font.ttf "
                // gives "My Font".
                String displayName = StringsKt.trim((CharSequence) StringsKt.substringBeforeLast(fontPath, '.', fontPath)).toString();
                if (displayName.length() > 0) {
                    names.add(displayName);
                }
                File indexFile = new File(fontsDir, "user_fonts.json");
                // registryLock is taken before familyLock, the order any other code taking both
                // must follow to avoid deadlock.
                synchronized (FontHelper.registryLock) {
                    JSONObject root;
                    if (indexFile.exists()) {
                        try {
                            // An unreadable or malformed index is replaced by an empty object,
                            // which drops its earlier entries when the file is rewritten.
                            root = new JSONObject(FilesKt.readText(indexFile, Charsets.UTF_8));
                        } catch (Exception e) {
                            root = new JSONObject();
                        }
                    } else {
                        root = new JSONObject();
                    }
                    JSONObject fonts = root.optJSONObject("fonts");
                    if (fonts == null) {
                        fonts = new JSONObject();
                        root.put("fonts", fonts);
                    }
                    // The typeface is cached under the stored file name, which is also the value
                    // recorded for every family key.
                    FontHelper.typefaceCache.put(safeName, typeface);
                    synchronized (FontHelper.familyLock) {
                        for (String name : names) {
                            // Keys are trimmed and lowercased with Locale.US, so "Café Sans" is
                            // stored as "café sans"; blank names are skipped, and an existing key
                            // is repointed to this file.
                            String key = StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.US);
                            if (key.length() > 0) {
                                FontHelper.familyToFile.put(key, safeName);
                                fonts.put(key, safeName);
                            }
                        }
                    }
                    // The whole index is rewritten while the lock is still held, with an indent of
                    // 2.
                    FilesKt.writeText(indexFile, root.toString(2), Charsets.UTF_8);
                }
                // Prefer a family name that contains non-ASCII characters
                String preferred = null;
                // For example, with names "Abc" and "Café Sans", "Café Sans" is returned because é
                // lies above U+007F.
                for (String name : names) {
                    boolean nonAscii = false;
                    for (int i = 0; i < name.length(); i++) {
                        if (name.charAt(i) > '\u007f') {
                            nonAscii = true;
                            break;
                        }
                    }
                    if (nonAscii) {
                        preferred = name;
                        break;
                    }
                }
                // With no non-ASCII name, the first name in set order is returned; displayName is
                // returned only when the set is empty, and in that case it is the empty string.
                if (preferred == null) {
                    String first = CollectionsKt.firstOrNull(names);
                    return first == null ? displayName : first;
                }
                return preferred;
            }
            fontFile.delete();
            return null;
        } catch (Exception e) {
            try {
                if (fontFile.exists()) {
                    fontFile.delete();
                }
            } catch (Exception ignored) {}
            return null;
        }
    }
}
