package app.preview;

import kotlin.jvm.functions.Function0;

/**
 * The preview dialog's "stop the activity's own preview render" action (ActivityAction 0) as its
 * page-step, toggle and rotate listeners hold it: run() does the action.
 */
public interface ActivityAction2 extends Function0 {
    void run();
}
