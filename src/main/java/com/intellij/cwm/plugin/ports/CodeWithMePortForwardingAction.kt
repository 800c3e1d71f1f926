/*
 * Defines a notification button that forwards one TCP or other typed port through the global port
 * forwarding manager. The button text is built from the port number. Clicking it forwards the
 * port, expires the notification and shows an info balloon on the "Code With Me" tool window.
 * Nothing happens if the event has no project.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.ToolWindowBalloonShowOptions
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rdserver.SplitBackendBundle

class CodeWithMePortForwardingAction(private val port: Int, private val portType: PortType) :
  NotificationAction({ SplitBackendBundle.message("forward.port.with.number", port) }) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    val project = e.project ?: return
    // The fixed label tags ports that were forwarded from this notification.
    GlobalPortForwardingManager.getInstance().forwardPort(port, portType, setOf(codeWithMePortForwardingActionLabel))
    // Expiring runs the notification's `whenExpired` callbacks, so the listener that created it
    // can suggest this port again later.
    notification.expire()
    ToolWindowManager.getInstance(project).notifyByBalloon(ToolWindowBalloonShowOptions(
      "Code With Me",
      MessageType.INFO,
      SplitBackendBundle.message("popup.content.port.forwarded"),
    ))
  }

  companion object {
    private const val codeWithMePortForwardingActionLabel = "codeWithMePortForwardingAction"
  }
}
