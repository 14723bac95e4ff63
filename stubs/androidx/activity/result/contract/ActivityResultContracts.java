// Stand-in for androidx.activity.result.contract.ActivityResultContracts (activity, AAR-only, not
// on Maven Central), built on framework Intents, with only the contracts the app registers:
// GetContent, OpenDocument, OpenMultipleDocuments, PickVisualMedia, PickMultipleVisualMedia.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import androidx.activity.result.PickVisualMediaRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    /** ACTION_GET_CONTENT for one MIME type; the result is the picked Uri or null. */
    public static class GetContent extends ActivityResultContract<String, Uri> {
        @Override
        public Intent createIntent(Context context, String input) {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input);
        }

        @Override
        public final Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }

    /** ACTION_OPEN_DOCUMENT for a set of MIME types; the result is the picked Uri or null. */
    public static class OpenDocument extends ActivityResultContract<String[], Uri> {
        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*");
        }

        @Override
        public final Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }

    /** ACTION_OPEN_DOCUMENT allowing several files; the result lists the picked Uris. */
    public static class OpenMultipleDocuments extends ActivityResultContract<String[], List<Uri>> {
        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, input)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .setType("*/*");
        }

        @Override
        public final List<Uri> parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? clipDataUris(intent) : Collections.emptyList();
        }
    }

    /** The photo picker (ACTION_PICK_IMAGES) where the platform has it, else ACTION_OPEN_DOCUMENT. */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        public interface VisualMediaType {
        }

        public static final class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }
        }

        public static final class ImageAndVideo implements VisualMediaType {
            public static final ImageAndVideo INSTANCE = new ImageAndVideo();

            private ImageAndVideo() {
            }
        }

        public static boolean isPhotoPickerAvailable(Context context) {
            return Build.VERSION.SDK_INT >= 33
                    || (Build.VERSION.SDK_INT >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2);
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            return visualMediaIntent(context, input.getMediaType());
        }

        @Override
        public final Uri parseResult(int resultCode, Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) return null;
            if (intent.getData() != null) return intent.getData();
            List<Uri> uris = clipDataUris(intent);
            return uris.isEmpty() ? null : uris.get(0);
        }
    }

    /** Like PickVisualMedia, for up to maxItems items; the result lists the picked Uris. */
    public static class PickMultipleVisualMedia extends ActivityResultContract<PickVisualMediaRequest, List<Uri>> {
        private final int maxItems;

        public PickMultipleVisualMedia() {
            // This default asks MediaStore.getPickImagesMaxLimit() only on SDK 33 and up, and
            // otherwise uses Integer.MAX_VALUE. AndroidX also asks MediaStore on SDK 30 to 32 when
            // the photo picker is there through SDK extensions.
            this(Build.VERSION.SDK_INT >= 33 ? MediaStore.getPickImagesMaxLimit() : Integer.MAX_VALUE);
        }

        public PickMultipleVisualMedia(int maxItems) {
            if (maxItems <= 1) throw new IllegalArgumentException("Max items must be higher than 1");
            this.maxItems = maxItems;
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            Intent intent = visualMediaIntent(context, input.getMediaType());
            if (MediaStore.ACTION_PICK_IMAGES.equals(intent.getAction())) {
                // maxItems goes into the extra without being checked against
                // MediaStore.getPickImagesMaxLimit(). AndroidX throws IllegalArgumentException
                // when maxItems is above that limit.
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems);
            } else {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            return intent;
        }

        @Override
        public final List<Uri> parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? clipDataUris(intent) : Collections.emptyList();
        }
    }

    static Intent visualMediaIntent(Context context, PickVisualMedia.VisualMediaType mediaType) {
        String mimeType = mediaType instanceof PickVisualMedia.ImageOnly ? "image/*" : null;
        if (PickVisualMedia.isPhotoPickerAvailable(context)) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (mimeType != null) intent.setType(mimeType);
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        if (mimeType != null) {
            intent.setType(mimeType);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        }
        return intent;
    }

    /** The data Uri and every ClipData item's Uri, in order, without repeats. */
    static List<Uri> clipDataUris(Intent intent) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (intent.getData() != null) uris.add(intent.getData());
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        return new ArrayList<>(uris);
    }
}
