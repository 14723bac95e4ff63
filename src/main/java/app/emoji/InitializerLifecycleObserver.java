package app.emoji;

import androidx.emoji2.text.EmojiCompatInitializer;

/**
 * Keeps the initializer together with the lifecycle it was created for.
 */
public final class InitializerLifecycleObserver implements androidx.lifecycle.r_2 {
    public final EmojiCompatInitializer initializer;
    public final androidx.lifecycle.u_2 lifecycle;

    public InitializerLifecycleObserver(EmojiCompatInitializer emojiCompatInitializer, androidx.lifecycle.u_2 lifecycle) {
        this.initializer = emojiCompatInitializer;
        this.lifecycle = lifecycle;
    }
}
