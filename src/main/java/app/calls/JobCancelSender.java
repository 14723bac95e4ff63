/*
 * Sends a job-cancel command as a JSON MQTT message to at most two relay brokers and finishes with
 * true as soon as one publish returns without error. It finishes with false when every attempt
 * fails or there is no relay. Relays are tried in the order HomeGatewayRelay.orderedRelayNodes
 * returns. Each attempt opens its own connection and closes it before the next one starts. The
 * shared HomeGatewayRelay.running flag is set before anything is sent.
 */
package app.calls;

import java.util.Iterator;

import app.printing.PrinterUtils;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.random.Random;

public final class JobCancelSender extends SuspendLambda implements Function2<Object, Object, Object> {
   public final String jobId;

   public JobCancelSender(String jobId, Continuation completion) {
      super(2, completion);
      this.jobId = jobId;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      HomeGatewayRelay.running = true;
      // The normalized code goes into both the client id and the command topic; the JSON body
      // carries only the type and a millisecond timestamp.
      String code = PairingCodec.normalizeCode(this.jobId);
      Pair[] fields = new Pair[2];
      fields[0] = new Pair("type", "JOB_CANCEL");
      fields[1] = new Pair("ts", String.valueOf(System.currentTimeMillis()));
      String message = HomeGatewayRelay.toJson(MapsKt.mapOf(fields));
      // take limits the attempts to the first two relays; an empty list skips the loop and the
      // result is false.
      Iterator iterator = CollectionsKt.take(HomeGatewayRelay.orderedRelayNodes(null), 2).iterator();

      // stop at the first relay that takes the command
      while(iterator.hasNext()) {
         BrokerEndpoint endpoint = (BrokerEndpoint)iterator.next();
         MqttConnection conn = null;
         boolean sent = false;

         try {
            conn = PrinterUtils.connectMqtt(endpoint.host, endpoint.port, "ls-cancel-" + code + "-" + Random.Default.nextInt(), 2500, endpoint.username, endpoint.password, null);
            String topic = HomeGatewayRelay.getCmdPath(code);
            byte[] bytes = message.getBytes(Charsets.UTF_8);
            conn.publish(topic, bytes, false);
            // sent turns true only after publish returns, so a failure in connecting, building the
            // topic or publishing leaves it false and the loop moves on.
            sent = true;
         } catch (Exception e) {
            // try the next relay
         } finally {
            // conn stays null when connectMqtt threw; errors from close are dropped so they cannot
            // undo a send that already worked.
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
   public final Object invoke(Object scope, Object completion) {
      return ((JobCancelSender)this.create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new JobCancelSender(this.jobId, completion);
   }
}
