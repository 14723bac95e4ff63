package app.preview;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.LifecycleOwnerKt;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Result of the screen's pickers, by the launcher it serves. 0: the image a pairing QR code is read
 * from (GetContent), handed with the waiting decode callback to PathResolveHandler. 1: one file
 * (OpenDocument, font import). 2 and 4: several documents or images (OpenMultipleDocuments). 3:
 * several photos (PickMultipleVisualMedia). Files go to handlePickedUris, which loads a document,
 * imports a font or lays images out as pages. A cancelled picker delivers null or an empty list and
 * changes nothing.
 */
public final class UriResultCallback implements ActivityResultCallback {
    public final MainActivity activity;
    public final int kind;

    public UriResultCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Function1 onDecoded = activity.preferences;
                if (result == null || onDecoded == null) {
                    return;
                }
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new PathResolveHandler(activity, onDecoded, (Uri) result));
                return;
            }
            case 1: {
                if (result == null) {
                    return;
                }
                List uris = Collections.singletonList((Uri) result);
                activity.handlePickedUris(activity.getContentResolver().getType((Uri) result), uris);
                return;
            }
            default: {
                List uris = (List) result;
                if (uris == null || uris.isEmpty()) {
                    return;
                }
                activity.handlePickedUris(activity.getContentResolver().getType((Uri) uris.get(0)), uris);
                return;
            }
        }
    }
}
