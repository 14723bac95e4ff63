/*
 * Runs the gateway loop for one broker node and marks the node at index 0 as the primary node.
 */
package com.zallevex.brotherprint.core.remote

import java.util.concurrent.ConcurrentHashMap

/**
 * 【多节点容灾】家中模式执行单个 MQTT 节点的常驻守护，序号为 0 的节点作为主节点。
 */
suspend fun gatewayHostBrokerBlock(
    node: ZalleVexCloudRelay.BrokerEndpoint,
    index: Int,
    cleanCode: String,
    activeJobs: ConcurrentHashMap<String, ZalleVexCloudRelay.IncomingPrintJob>
) {
    ZalleVexCloudRelay.runSingleBrokerGatewayLoop(node, index == 0, cleanCode, activeJobs)
}
