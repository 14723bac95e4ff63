package app.preview;

import android.net.Uri;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.convert.OutputFormat;
import app.render.PageUtils;
import continuation.Continuation;
import coroutine.BaseContinuation;
import scope.CoroutineScope;
import strings.StringUtils;

/**
 * Coroutine body that returns, in their input order, only the URIs detected as IMAGE.
 */
public final class ImageUriFilter extends BaseContinuation implements ArrayUtils.BiConsumerAction {
    public final List activity;
    public final MainActivity uris;
    public final String fallbackMimeType;

    public ImageUriFilter(List list, MainActivity mainActivity, String str, Continuation continuation) {
        super(2, continuation);
        this.activity = list;
        this.uris = mainActivity;
        this.fallbackMimeType = str;
    }

    @Override // ArrayUtils.BiConsumerAction
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance bound to the given continuation, then runs it.
        return ((ImageUriFilter) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Fonts.Unit.INSTANCE);
    }

    @Override // coroutine.BaseContinuation
    public final Continuation create(Continuation continuation, Object obj) {
        return new ImageUriFilter(this.activity, this.uris, this.fallbackMimeType, continuation);
    }

    @Override // coroutine.BaseContinuation
    public final Object invokeSuspend(Object obj) {
        PageUtils.throwOnFailure(obj);
        MainActivity mainActivity = this.uris;
        ArrayList arrayList = new ArrayList();
        for (Object obj2 : this.activity) {
            Uri uri = (Uri) obj2;
            String str = null;
            // Any failure while checking a URI skips it.
            try {
                l2:
                {
                    try {
                        str = mainActivity.getContentResolver().getType(uri);
                    } catch (Exception unused) {
                        str = null;
                    }
                    if (str != null && !StringUtils.isBlank(str) && !str.equalsIgnoreCase("application/octet-stream") && !str.equalsIgnoreCase("*/*")) {
                        break l2;
                    }
                    // Fall back to the caller's MIME type when the resolver gives nothing useful.
                    String str2 = this.fallbackMimeType;
                    // A blank fallback is ignored. With no fallback, a generic or null resolver
                    // type is passed on unchanged.
                    if (str2 != null) {
                        if (StringUtils.isBlank(str2)) {
                            str2 = null;
                        }
                        if (str2 != null) {
                            str = str2;
                        }
                    }
                }
                String displayName = mainActivity.resolveDisplayName(uri, str);
                // The display name and MIME type here only guide format detection; a non-image URI
                // is dropped.
                if (mainActivity.docConverter.detectFormat(uri, displayName, str) != OutputFormat.IMAGE) {
                    continue;
                }
            } catch (Throwable unused) {
                continue;
            }
            arrayList.add(obj2);
        }
        return arrayList;
    }
}
