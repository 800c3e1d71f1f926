// Console commands for the voice call, the lobby ending a session early, and tool windows opened by the host or a
// guest (as the guest's IDE reports them).
package console

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.tabection.CWMContentTabActionProvider
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.telephony.BackendTelephonyManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.sessions
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.codeWithMe.model.getTelephonyModel
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowHost
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import com.jetbrains.rdserver.toolWindow.UnsupportedToolwindowMessageProvider

fun ConsoleHost.callTimeCommands(words: List<String>): Boolean = when (words[0]) {
  "call" -> {
    if (words.size == 1) callStatus()
    else guest(words[1]).protocolModel.getTelephonyModel().guestUserTelephonyProperties
      .set(if (words[2] == "join") TelephonyProperties().apply { isJoinedToCall.set(true) } else null)
    true
  }
  "lobbyend" -> {
    val id = BackendJoinLinkManager.getInstance(project).currentSessionId ?: error("no session in ${project.name}")
    (lobby ?: error("the lobby is another console's")).endEarly(id, if (words.getOrNull(1) == "licence") "licence expired" else "ended")
    true
  }
  "toolwindow" -> {
    when {
      words.getOrNull(2) == "open" || words.getOrNull(2) == "close" -> openToolWindow(words[1], words[2] == "open", words.drop(3).joinToString(" "))
      words[1] == "dismiss" -> header(words.drop(2).joinToString(" "))?.close()
      else -> toolWindowStatus(words.drop(1).joinToString(" "))
    }
    true
  }
  else -> false
}

private fun ConsoleHost.guest(name: String) = ClientSessionsManager.getProjectSession(project, ClientId(name)) ?: error("no guest $name")

private fun ConsoleHost.callStatus() {
  val manager = BackendTelephonyManager.getInstance(project)
  val presentation = Presentation()
  ActionManager.getInstance().getAction("EnableVoiceCallAction").update(AnActionEvent(SimpleDataContext.getProjectContext(project), presentation, "console"))
  HeadlessUi.record("call", "voice call ${if (manager.isTelephonyEnabled.value) "on" else "off"}; host in call: ${manager.telephonySessionView.value != null}; " +
                            "users in call: ${manager.getUserCount().valueOrNull}; action: ${if (presentation.isVisible) presentation.text else "(hidden)"}")
  project.sessions(ClientKind.GUEST).forEach {
    val model = it.protocolModel.getTelephonyModel()
    HeadlessUi.record("call", "${it.name}: enabled ${model.telephonyEnabled.value}, users in call ${model.telephonyUsersCounter.valueOrNull}")
  }
}

/** The host shows or hides a tool window (registering one the IDE would have); a guest's IDE reports its window state. */
private fun ConsoleHost.openToolWindow(client: String, open: Boolean, id: String) {
  val manager = ToolWindowManager.getInstance(project)
  if (client == "host") {
    val window = manager.getToolWindow(id) ?: manager.registerToolWindow(RegisterToolWindowTask(id))
    if (open) window.show() else window.hide()
    return
  }
  val session = guest(client)
  BackendToolWindowHost.getInstance(session).toolWindowStates[id] = if (open) BeToolWindowState.Visible else BeToolWindowState.Hidden
  if (open && BackendToolWindowModeProvider.getBackendToolWindowMode(id, session).isUnsupported) {
    ExtensionPointName<UnsupportedToolwindowMessageProvider>("com.jetbrains.rdserver.unsupportedToolwindowMessageProvider")
      .computeSafeIfAny { it.getUnsupportedToolwindowMessage(session) }
      ?.let { HeadlessUi.record("tool window to $client", "$id: " + it.text.parts.joinToString("") { part -> part.text }) }
  }
}

private fun ConsoleHost.header(id: String) =
  ((ToolWindowManager.getInstance(project).getToolWindow(id) as? ToolWindowEx)?.decorator as? InternalDecoratorImpl)?.headerComponent as? EditorNotificationPanel

/** Whether the host sees the window, its header, and for each tab the follow actions of the users active on it. */
private fun ConsoleHost.toolWindowStatus(id: String) {
  val window = ToolWindowManager.getInstance(project).getToolWindow(id) ?: return HeadlessUi.record("tool window", "$id is not registered")
  val providers = ExtensionPointName<CWMContentTabActionProvider>("com.intellij.cwm.contentTabActionProvider").extensionList
  val tabs = window.contentManagerIfCreated?.contents.orEmpty().joinToString("") { content ->
    "; tab ${content.displayName}: " + providers.flatMap { it.getTabActions(project, id, content) }.joinToString { it.templatePresentation.text ?: "" }
  }
  HeadlessUi.record("tool window", "$id ${if (window.isVisible) "shown" else "hidden"}; header: ${header(id)?.text ?: "(none)"}$tabs")
}
