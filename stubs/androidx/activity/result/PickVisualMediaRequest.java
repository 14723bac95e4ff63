// Stand-in for androidx.activity.result.PickVisualMediaRequest (activity, AAR-only, not on Maven
// Central), with only the members the app calls (built through its Builder).
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

public final class PickVisualMediaRequest {
    private PickVisualMedia.VisualMediaType mediaType = PickVisualMedia.ImageAndVideo.INSTANCE;

    public PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public static final class Builder {
        private PickVisualMedia.VisualMediaType mediaType = PickVisualMedia.ImageAndVideo.INSTANCE;

        public Builder setMediaType(PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            PickVisualMediaRequest request = new PickVisualMediaRequest();
            request.mediaType = mediaType;
            return request;
        }
    }
}
