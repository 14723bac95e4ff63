/*
 * Holds an EmojiCompatInitializer and the Lifecycle it goes with. It overrides no callbacks, so
 * DefaultLifecycleObserver's empty default methods apply.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompatInitializer;

public final class InitializerLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {
    public final EmojiCompatInitializer initializer;
    public final androidx.lifecycle.Lifecycle lifecycle;

    public InitializerLifecycleObserver(EmojiCompatInitializer emojiCompatInitializer, androidx.lifecycle.Lifecycle lifecycle) {
        this.initializer = emojiCompatInitializer;
        this.lifecycle = lifecycle;
    }
}
