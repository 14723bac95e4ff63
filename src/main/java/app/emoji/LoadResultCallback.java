/*
 * Receives the result of metadata loading for a LoaderState. A failure is forwarded to the owning
 * EmojiCompat's onLoadFailed. On success it stores the metadata and builds an EmojiProcessor. It
 * then marks the load done and hands the waiting callbacks to the main handler.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiProcessor;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

public final class LoadResultCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public final LoaderState owner;

    public LoadResultCallback(LoaderState owner) {
        this.owner = owner;
    }

    @Override
    public final void onFailed(Throwable throwable) {
        this.owner.owner.onLoadFailed(throwable);
    }

    @Override
    public final void onLoaded(ResourceRegistry metadata) {
        LoaderState state = this.owner;
        state.metadata = metadata;
        state.loader = new EmojiProcessor(state.metadata, new EmojiCompat.DefaultSpanFactory(), state.owner.processorConfig);
        EmojiCompat emojiCompat = state.owner;
        ArrayList arrayList = new ArrayList();
        ((ReadWriteLock) emojiCompat.initLock).writeLock().lock();
        try {
            // Setting the state and moving the pending callbacks out under the write lock means
            // each one is dispatched once. The dispatch itself then runs outside the lock.
            emojiCompat.loadState = 1;
            arrayList.addAll(emojiCompat.pendingCallbacks);
            emojiCompat.pendingCallbacks.clear();
        } finally {
            ((ReadWriteLock) emojiCompat.initLock).writeLock().unlock();
        }
        // loadState is read after the lock is released and passed to the dispatcher posted on the
        // main thread.
        emojiCompat.mainHandler.post(new EmojiCompat.ListenerDispatcher(arrayList, emojiCompat.loadState, null));
    }
}
