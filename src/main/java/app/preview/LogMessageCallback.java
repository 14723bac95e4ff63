package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Handles each log message by launching a new LogMessageTask in scope, carrying the dialog, log
 * view, button and context it works with.
 */
public final class LogMessageCallback implements n1.l_2 {
   public final A1.c_2 scope;
   public final Dialog dialog;
   public final TextView logView;
   public final MaterialButton button;
   public final Context context;

   public LogMessageCallback(A1.c_2 scope, Dialog dialog, TextView logView, MaterialButton button, Context context) {
      this.scope = scope;
      this.dialog = dialog;
      this.logView = logView;
      this.button = button;
      this.context = context;
   }

   @Override
   public final Object h(Object o) {
      String logMsg = (String) o;
      o1.h.f(logMsg, "logMsg");
      C1.e_2 scheduler = w1.G_2.a;
      x1.d_2 mainDispatcher = A1.o_2.a;
      LogMessageTask task = new LogMessageTask(dialog, logView, logMsg, button, context, null);
      // Shows the log message on the main dispatcher.
      w1.y_2.q(this.scope, mainDispatcher, task, 2);
      return Z0.j_2.a;
   }
}
