package app.preview;

import kotlin.jvm.functions.Function0;

/** The preview dialog's "stop the activity's own preview render" action (ActivityAction 0) as the swipe action holds it. */
public interface SettingsAction extends Function0 {
}
