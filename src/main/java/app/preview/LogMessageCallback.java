/*
 * Takes a log message and posts its display to the main thread. Each call launches a
 * DialogStatusUpdater in the captured scope on the main dispatcher, handing it the dialog, the
 * text view, the message, the button and the context.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class LogMessageCallback implements Function1 {
   public final CoroutineScope scope;
   public final Dialog dialog;
   public final TextView logView;
   public final MaterialButton button;
   public final Context context;

   public LogMessageCallback(CoroutineScope scope, Dialog dialog, TextView logView, MaterialButton button, Context context) {
      this.scope = scope;
      this.dialog = dialog;
      this.logView = logView;
      this.button = button;
      this.context = context;
   }

   @Override
   public final Object invoke(Object o) {
      String logMsg = (String) o;
      // A null message fails here with an exception before anything is launched.
      Intrinsics.checkNotNullParameter(logMsg, "logMsg");
      CoroutineDispatcher scheduler = Dispatchers.getDefault();
      MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
      DialogStatusUpdater task = new DialogStatusUpdater(dialog, logView, logMsg, button, context, null);
      // Shows the log message on the main dispatcher.
      BuildersKt.launch(this.scope, mainDispatcher, CoroutineStart.DEFAULT, task);
      // Returns before the message is shown; the task runs later on the main dispatcher, and not
      // at all if the scope has already been cancelled.
      return Unit.INSTANCE;
   }
}
