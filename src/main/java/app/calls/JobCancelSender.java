package app.calls;

import java.util.Iterator;

import app.printing.PrinterUtils;
import app.render.PageUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.text.Charsets;

/**
 * Publishes a JOB_CANCEL message to the relays in turn. Yields true once one relay accepts it, or
 * false if none does.
 */
public final class JobCancelSender extends f1.h implements n1.p_2 {
   public final String jobId;

   public JobCancelSender(String jobId, d1.d_2 completion) {
      super(2, completion);
      this.jobId = jobId;
   }

   @Override
   public final Object o(Object result) {
      PageUtils.throwOnFailure(result);
      HomeGatewayRelay.running = true;
      // The same normalized code feeds both the client id and the command topic.
      String code = PairingCodec.normalizeCode(this.jobId);
      Pair[] fields = new Pair[2];
      fields[0] = new Pair("type", "JOB_CANCEL");
      fields[1] = new Pair("ts", String.valueOf(System.currentTimeMillis()));
      String message = HomeGatewayRelay.toJson(a1.v_2.W0(fields));
      Iterator iterator = a1.j_2.z1(HomeGatewayRelay.orderedRelayNodes(null), 2).iterator();

      // stop at the first relay that takes the command
      while(iterator.hasNext()) {
         BrokerEndpoint endpoint = (BrokerEndpoint)iterator.next();
         MqttConnection conn = null;
         boolean sent = false;

         try {
            // A failed connect or publish leaves sent false, and the loop moves on to the next
            // endpoint.
            conn = PrinterUtils.connectMqtt(endpoint.host, endpoint.port, "ls-cancel-" + code + "-" + q1.e_2.b.b(), 2500, endpoint.username, endpoint.password, null);
            String topic = HomeGatewayRelay.getCmdPath(code);
            byte[] bytes = message.getBytes(Charsets.UTF_8);
            conn.publish(topic, bytes, false);
            sent = true;
         } catch (Exception e) {
            // try the next relay
         } finally {
            // Errors from close are swallowed so they cannot undo a publish that already
            // succeeded.
            if (conn != null) {
               try {
                  conn.close();
               } catch (Exception ignored) {
               }
            }
         }

         if (sent) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final Object f(Object scope, Object completion) {
      return ((JobCancelSender)this.l((d1.d_2)completion, scope)).o(Unit.INSTANCE);
   }

   @Override
   public final d1.d_2 l(d1.d_2 completion, Object value) {
      return new JobCancelSender(this.jobId, completion);
   }
}
