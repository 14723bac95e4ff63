/*
 * Receives one Socket and adds it to the shared list. If cancelState is already set or handle has
 * completed, it closes the socket at once instead, so a socket that arrives after that point is
 * not kept open.
 */
package app.calls;

import java.net.Socket;
import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineScope;

public final class SocketRegistrar implements Function1 {
   public final ArrayList sockets;
   public final Ref.BooleanRef cancelState;
   public final CompletableDeferred handle;

   public SocketRegistrar(ArrayList sockets, CoroutineScope scope, Ref.BooleanRef cancelState, CompletableDeferred handle) {
      this.sockets = sockets;
      this.cancelState = cancelState;
      this.handle = handle;
   }

   @Override
   public final Object invoke(Object value) {
      ArrayList sockets = this.sockets;
      Ref.BooleanRef cancelState = this.cancelState;
      CompletableDeferred handle = this.handle;
      Socket socket = (Socket)value;
      boolean rejected;
      // Holding the list's monitor makes the check and the add a single step for any other code
      // that locks the same list.
      synchronized(sockets) {
         // keep the socket only while not cancelled and the job state is still incomplete
         if (!cancelState.element && !handle.isCompleted()) {
            sockets.add(socket);
            rejected = false;
         } else {
            rejected = true;
         }
      }

      // The close runs outside the lock; any error from it is caught and not rethrown, and the
      // callback returns Unit either way.
      if (rejected) {
         try {
            socket.close();
         } catch (Throwable e) {
            ResultKt.createFailure(e);
         }
      }

      return Unit.INSTANCE;
   }
}
