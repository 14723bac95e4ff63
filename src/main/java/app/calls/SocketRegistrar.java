package app.calls;

import java.net.Socket;
import java.util.ArrayList;

import app.render.PageUtils;
import kotlin.Unit;

/**
 * Registers a newly opened socket while holding the sockets list's lock, so anything that closes
 * the list's sockets under the same lock cannot miss it.
 */
public final class SocketRegistrar implements n1.l_2 {
   public final ArrayList sockets;
   public final o1.k_2 cancelState;
   public final w1.o_2 handle;

   public SocketRegistrar(ArrayList sockets, w1.v_2 scope, o1.k_2 cancelState, w1.o_2 handle) {
      this.sockets = sockets;
      this.cancelState = cancelState;
      this.handle = handle;
   }

   @Override
   public final Object h(Object value) {
      ArrayList sockets = this.sockets;
      o1.k_2 cancelState = this.cancelState;
      w1.o_2 handle = this.handle;
      Socket socket = (Socket)value;
      boolean rejected;
      synchronized(sockets) {
         // keep the socket only while not cancelled and the job state is still incomplete
         if (!cancelState.a && w1.d0_2.a.get(handle) instanceof w1.Q_2) {
            sockets.add(socket);
            rejected = false;
         } else {
            rejected = true;
         }
      }

      // A refused socket is closed here, outside the lock. A close failure is wrapped and
      // discarded.
      if (rejected) {
         try {
            socket.close();
         } catch (Throwable e) {
            PageUtils.createFailure(e);
         }
      }

      return Unit.INSTANCE;
   }
}
