/*
 * Measures how long a TCP connect to one broker endpoint takes and stores that time in
 * milliseconds in the shared map under the key "host:port". An endpoint that refuses or does not
 * answer within the timeout leaves the map unchanged. The coroutine always finishes with Unit, so
 * callers read results from the map, not from the return value.
 */
package app.calls;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;

public final class RttProbe extends SuspendLambda implements Function2<Object, Object, Object> {
   public final ConcurrentHashMap rttByEndpoint;
   public final BrokerEndpoint endpoint;

   public RttProbe(ConcurrentHashMap rttByEndpoint, BrokerEndpoint endpoint, Continuation completion) {
      super(2, completion);
      this.rttByEndpoint = rttByEndpoint;
      this.endpoint = endpoint;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      long st = System.currentTimeMillis();

      try {
         Socket socket = new Socket();
         Throwable failure = null;

         try {
            // The second argument is the connect timeout in milliseconds, so a silent endpoint
            // costs at most 1800 ms.
            socket.connect(new InetSocketAddress(this.endpoint.host, this.endpoint.port), 1800);
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(socket, failure);
         }

         // The time includes creating and closing the socket; a start at 1000 and a finish at 1042
         // store 42.
         long rtt = System.currentTimeMillis() - st;
         this.rttByEndpoint.put(this.endpoint.host + ":" + this.endpoint.port, Long.valueOf(rtt));
      } catch (Exception e) {
         // an unreachable endpoint gets no measurement
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      RttProbe probe = (RttProbe)this.create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      probe.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new RttProbe(this.rttByEndpoint, this.endpoint, completion);
   }
}
