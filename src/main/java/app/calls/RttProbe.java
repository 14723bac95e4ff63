package app.calls;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import app.render.PageUtils;
import kotlin.Unit;

/**
 * Records how long a TCP connect to one broker endpoint takes, storing it in the shared map under
 * the key "host:port".
 */
public final class RttProbe extends f1.h implements n1.p_2 {
   public final ConcurrentHashMap rttByEndpoint;
   public final BrokerEndpoint endpoint;

   public RttProbe(ConcurrentHashMap rttByEndpoint, BrokerEndpoint endpoint, d1.d_2 completion) {
      super(2, completion);
      this.rttByEndpoint = rttByEndpoint;
      this.endpoint = endpoint;
   }

   @Override
   public final Object o(Object result) {
      PageUtils.throwOnFailure(result);
      // The clock starts before the socket is created, so setup time is counted too. The connect
      // timeout is 1800 ms. On a timeout or refusal the map is left untouched, so a missing key
      // means no measurement.
      long st = System.currentTimeMillis();

      try {
         Socket socket = new Socket();
         Throwable failure = null;

         try {
            socket.connect(new InetSocketAddress(this.endpoint.host, this.endpoint.port), 1800);
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            g.a_2.f(socket, failure);
         }

         long rtt = System.currentTimeMillis() - st;
         this.rttByEndpoint.put(this.endpoint.host + ":" + this.endpoint.port, Long.valueOf(rtt));
      } catch (Exception e) {
         // an unreachable endpoint gets no measurement
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Object f(Object scope, Object completion) {
      RttProbe probe = (RttProbe)this.l((d1.d_2)completion, scope);
      Unit unit = Unit.INSTANCE;
      probe.o(unit);
      return unit;
   }

   @Override
   public final d1.d_2 l(d1.d_2 completion, Object value) {
      return new RttProbe(this.rttByEndpoint, this.endpoint, completion);
   }
}
