/*
 * Watches processes launched in the project during a session and offers, through a notification,
 * to forward each port they start listening on. Two detectors call `suggestPort`: a stdout
 * listener added while a process is starting, and a pid-based listener added once it has started.
 * Both are bound to the session lifetime. `suggestPort` moves the work onto the dispatch thread,
 * under the local client id. It skips ports that are already forwarded and ports that have a
 * pending suggestion.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.execution.ExecutionListener
import com.intellij.execution.portsWatcher.ListeningPort
import com.intellij.execution.portsWatcher.ListeningPortHandler
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingProcessListener
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingStdoutPortListener
import org.jetbrains.annotations.ApiStatus

/**
 * An [ExecutionListener] that suggests forwarding ports on which processes started in the project begin listening.
 */
@ApiStatus.Internal
class CodeWithMePortForwardingProjectExecutionListener(val lifetime: Lifetime, val project: Project) : ExecutionListener {
  /**
   * Ports that have a live suggestion notification. An entry is removed when its notification
   * expires.
   */
  private val ignoredPorts: MutableSet<Int> = mutableSetOf()

  override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
    // This detector does not need a pid, so it is attached to every handler, including those that
    // are not a `BaseProcessHandler`.
    handler.addProcessListener(PortForwardingStdoutPortListener(lifetime, this::suggestPort))
  }

  override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
    // Only a `BaseProcessHandler` exposes the underlying `Process`, whose pid the listening-port
    // watcher needs. For other handlers only the stdout detector runs, and a warning is logged.
    if (handler is BaseProcessHandler) {
      val pid = handler.process.pid()
      handler.addProcessListener(PortForwardingProcessListener(lifetime, pid, object : ListeningPortHandler {
        override fun onPortListeningStarted(port: ListeningPort) {
          suggestPort(port)
        }
      }))
    }
    else {
      logger.warn("listening ports handler not started for $handler because not BaseProcessHandler")
    }
  }

  private fun suggestPort(listeningPort: ListeningPort) {
    fun suggestPortImpl() {
      // A port counts as forwarded when any forwarded entry targets the same number, whatever its
      // label.
      val alreadyForwardedPort = GlobalPortForwardingManager.getInstance().ports.firstOrNull { it.targetPortNumber == listeningPort.port }
      if (alreadyForwardedPort != null) return

      // a port is suggested only once until its notification expires
      if (ignoredPorts.add(listeningPort.port)) {
        val portForwardingSuggestion = Notification(CommonNotifications.groupId,
                                                    SplitBackendBundle.message("notification.title.port.forwarding.available"),
                                                    SplitBackendBundle.message("notification.content.seems.like.your.application.listening.on.port",
                                                                               listeningPort.port),
                                                    NotificationType.INFORMATION)
        portForwardingSuggestion.addAction(CodeWithMePortForwardingAction(listeningPort.port, PortType.TCP))
        // If the user forwards port 8080, the action expires this notification and 8080 leaves the
        // set. A later detection is still suppressed, because the already-forwarded check matches
        // 8080.
        portForwardingSuggestion.whenExpired { ignoredPorts.remove(listeningPort.port) }
        Notifications.Bus.notify(portForwardingSuggestion, project)
      }
    }

    // The body runs under the local client id, so the notification belongs to the host rather than
    // to a guest.
    ClientId.withExplicitClientId(ClientId.localId) {
      // The set check, notification creation and `notify` all run on the dispatch thread. Calls
      // from process-listener threads are queued with `invokeLater`, so the plain mutable set is
      // never touched by two detectors at once.
      if (application.isDispatchThread) {
        suggestPortImpl()
      }
      else {
        application.invokeLater({ suggestPortImpl() })
      }
    }
  }

  companion object {
    private val logger = logger<CodeWithMePortForwardingProjectExecutionListener>()
  }
}
