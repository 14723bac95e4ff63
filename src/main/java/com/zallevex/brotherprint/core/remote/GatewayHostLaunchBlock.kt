/*
 * Starts the home print gateway. If no node is selected and no host has been measured, it first
 * measures the brokers and picks the fastest. It then launches one coroutine in the given scope
 * for each active broker. All of these coroutines share the same job map, and only the first
 * broker is marked as primary.
 */
package com.zallevex.brotherprint.core.remote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 家中打印网关启动方法块。
 *
 * 尚未选定节点时先自动测速选择节点，再为每个可用节点并发启动守护。
 */
suspend fun gatewayHostLaunchBlock(
    scope: CoroutineScope,
    cleanCode: String,
    activeJobs: ConcurrentHashMap<String, ZalleVexCloudRelay.IncomingPrintJob>
) {
    if (ZalleVexCloudRelay.selectedNodeIndex == -1 && ZalleVexCloudRelay.fastestMeasuredHost == null) {
        ZalleVexCloudRelay.emitGatewayLog("⚡ 正在自动测速并选择最优云节点...")
        ZalleVexCloudRelay.measureAndSelectFastestBroker()
    }
    val brokers = ZalleVexCloudRelay.getActiveBrokers()
    // first() throws if the active broker list is empty, so nothing is launched in that case.
    ZalleVexCloudRelay.emitGatewayLog("🔄 正在连接 ${brokers.first().label}...")

    brokers.forEachIndexed { index, node ->
        scope.launch {
            ZalleVexCloudRelay.runSingleBrokerGatewayLoop(node, index == 0, cleanCode, activeJobs)
        }
    }
}
