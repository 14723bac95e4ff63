/*
 * Probes every default broker with a parallel TCP connect and picks the one with the lowest
 * connect time. Its host is recorded in fastestMeasuredHost. Only the TCP handshake is timed, not
 * any MQTT exchange. Unreachable brokers never enter the results map, and if none connect the
 * first default broker is returned.
 */
package com.zallevex.brotherprint.core.remote

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun measureAndSelectFastestBroker(): ZalleVexCloudRelay.BrokerEndpoint = withContext(Dispatchers.IO) {
    // This is the fallback used when every probe fails.
    var bestBroker = ZalleVexCloudRelay.DEFAULT_BROKERS.first()
    var bestRtt = Long.MAX_VALUE
    
    // A concurrent map is used because the probes write from separate coroutines. It is keyed by
    // host, so brokers sharing a host overwrite each other.
    val results = ConcurrentHashMap<String, Long>()
    
    // 并行对所有节点发起 TCP 连接测速
    val jobs = ZalleVexCloudRelay.DEFAULT_BROKERS.map { broker ->
        CoroutineScope(Dispatchers.IO).launch {
            val start = System.currentTimeMillis()
            try {
                // Brokers that miss the 1.8-second connect timeout count as unreachable.
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(broker.host, broker.port), 1800)
                }
                val rtt = System.currentTimeMillis() - start
                results[broker.host] = rtt
            } catch (e: Exception) {
                // 连接不可达
            }
        }
    }
    
    // 等待所有测速任务完成
    for (j in jobs) { j.join() }
    
    // 找出并记录延迟最低的通道
    for (b in ZalleVexCloudRelay.DEFAULT_BROKERS) {
        val rtt = results[b.host]
        // The strict less-than keeps the earlier broker on ties. For example, A at 120 ms, B at 80
        // ms and C at 80 ms selects B.
        if (rtt != null && rtt < bestRtt) {
            bestRtt = rtt
            bestBroker = b
        }
    }
    
    ZalleVexCloudRelay.fastestMeasuredHost = bestBroker.host
    bestBroker
}
