/*
 * Runs one of two setup steps: mode 0 calls trimArena on the native AI singleton and returns Unit,
 * and any other mode returns whatever DocumentEnhancer.loadDetModel() returns.
 */
package app.imaging;

import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;

import java.util.concurrent.Callable;
import kotlin.Unit;

/*
 * AI関連の処理タスク
 */
public final class InitTask implements Callable {
    public final int mode;

    public InitTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                HawkeyeNativeAi.INSTANCE.trimArena();
                return Unit.INSTANCE;
            }
            default: {
                DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
                return DocumentEnhancer.loadDetModel();
            }
        }
    }
}
