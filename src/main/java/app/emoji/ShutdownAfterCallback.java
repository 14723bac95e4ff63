/*
 * Wraps a loader callback so that the given executor is shut down after the result is delivered.
 * Both onLoaded and onFailed forward to the delegate and then call shutdown in a finally block.
 * The executor is therefore shut down even if the delegate throws.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompat;

import java.util.concurrent.ThreadPoolExecutor;

public final class ShutdownAfterCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public final EmojiCompat.MetadataRepoLoaderCallback delegate;
    public final ThreadPoolExecutor executor;

    public ShutdownAfterCallback(EmojiCompat.MetadataRepoLoaderCallback pageUtils, ThreadPoolExecutor threadPoolExecutor) {
        this.delegate = pageUtils;
        this.executor = threadPoolExecutor;
    }

    @Override
    public final void onFailed(Throwable th) {
        ThreadPoolExecutor threadPoolExecutor = this.executor;
        try {
            this.delegate.onFailed(th);
        } finally {
            // shutdown lets tasks already submitted finish but rejects new ones.
            threadPoolExecutor.shutdown();
        }
    }

    @Override
    public final void onLoaded(ResourceRegistry resourceRegistry) {
        ThreadPoolExecutor threadPoolExecutor = this.executor;
        try {
            this.delegate.onLoaded(resourceRegistry);
        } finally {
            threadPoolExecutor.shutdown();
        }
    }
}
