package app.preview;

import android.net.Uri;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.convert.OutputFormat;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ImageUriFilter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the input URI list. The MainActivity is held in uris.
     */
    public final List activity;
    public final MainActivity uris;
    public final String fallbackMimeType;

    public ImageUriFilter(List list, MainActivity mainActivity, String str, Continuation continuation) {
        super(2, continuation);
        this.activity = list;
        this.uris = mainActivity;
        this.fallbackMimeType = str;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance bound to the given continuation and runs it with Unit.
        return ((ImageUriFilter) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new ImageUriFilter(this.activity, this.uris, this.fallbackMimeType, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(obj);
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
                    // A usable resolver type leaves the block and skips the fallback.
                    if (str != null && !StringsKt.isBlank(str) && !str.equalsIgnoreCase("application/octet-stream") && !str.equalsIgnoreCase("*/*")) {
                        break l2;
                    }
                    // Fall back to the caller's MIME type when the resolver gives nothing useful.
                    String str2 = this.fallbackMimeType;
                    if (str2 != null) {
                        // A blank fallback is ignored. For example, resolver
                        // "application/octet-stream" with fallback "" leaves str as
                        // "application/octet-stream".
                        if (StringsKt.isBlank(str2)) {
                            str2 = null;
                        }
                        if (str2 != null) {
                            str = str2;
                        }
                    }
                }
                String displayName = mainActivity.resolveDisplayName(uri, str);
                if (mainActivity.docConverter.detectFormat(uri, displayName, str) != OutputFormat.IMAGE) {
                    continue;
                }
            } catch (Throwable unused) {
                continue;
            }
            // Adds the original list element, not a copy.
            arrayList.add(obj2);
        }
        return arrayList;
    }
}
