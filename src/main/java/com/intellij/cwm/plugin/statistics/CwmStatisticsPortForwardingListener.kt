/*
 * Records forwarded and removed ports in the lifecycle usage statistics, keyed by the session ID
 * from the project's join link data. The forwarded port itself is not used. When the join link
 * data or its session ID is null, the event is not recorded and only a warning is logged.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortListener

class CwmStatisticsPortForwardingListener(private val project: Project) : GlobalPortListener {
  override fun portAdded(port: ForwardedPort) {
    val sessionId = BackendJoinLinkManager.getInstance(project).joinLinkData?.sessionId
    if (sessionId == null) {
      logger.warn("sessionId is null upon port forwarding")
      return
    }
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onPortForwarded(sessionId)
  }

  override fun portRemoved(port: ForwardedPort) {
    val sessionId = BackendJoinLinkManager.getInstance(project).joinLinkData?.sessionId
    if (sessionId == null) {
      logger.warn("sessionId is null upon port forwarding")
      return
    }
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onPortRemoved(sessionId)
  }

  companion object {
    /**
     * Held in the companion, so all listener instances share one logger.
     */
    private val logger: Logger = thisLogger()
  }
}
