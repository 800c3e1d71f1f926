// Stand-in for the remote-development server's tool window handling for clients (com.jetbrains.rdserver.toolWindow).
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.sessions
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.BackendUserFocusHost

enum class BackendToolWindowMode {
  Native, Mirror, Unsupported;

  val isMirrorLike get() = this == Mirror
  val isUnsupported get() = this == Unsupported
}

interface BackendToolWindowModeProvider {
  fun getMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode?

  companion object {
    val EP_NAME = ExtensionPointName<BackendToolWindowModeProvider>("com.jetbrains.rdserver.toolWindowModeProvider")

    private val builtInModes = listOf("CwmSession", "Project", "Structure", "Commit", "Terminal", "Problems View")
      .associateWith { BackendToolWindowMode.Native } + listOf("Run", "Debug", "Services", "Version Control")
      .associateWith { BackendToolWindowMode.Mirror }

    fun getBackendToolWindowMode(toolWindowId: String, session: ClientProjectSession) =
      EP_NAME.computeSafeIfAny { it.getMode(toolWindowId, session) } ?: builtInModes[toolWindowId] ?: BackendToolWindowMode.Unsupported

    val supportedToolWindowsList: String
      get() = SplitBackendBundle.message("toolwindow.supported.list", builtInModes.keys.joinToString(", "))
  }
}

interface UnsupportedToolwindowMessageProvider {
  fun getUnsupportedToolwindowMessage(session: ClientProjectSession): BeEmptyText?
}

class BackendToolWindowHost(val session: ClientProjectSession) {
  val toolWindowStates = ViewableMap<String, BeToolWindowState>().also { states ->
    states.change.advise(session.lifetime) {
      session.project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(ToolWindowManager.getInstance(session.project))
    }
  }

  val sharedAccess = ViewableMap<String, Boolean>()

  fun getToolWindowState(toolWindowId: String) =
    if (focusedToolWindowId == toolWindowId) BeToolWindowState.Active else toolWindowStates[toolWindowId] ?: BeToolWindowState.Hidden

  private val focusedToolWindowId get() = (BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation)?.toolWindowId

  fun setSharedAccess(toolWindowId: String, isShared: Boolean) {
    if (sharedAccess.put(toolWindowId, isShared) == isShared) return
    HeadlessUi.record("tool window to ${session.name}", "$toolWindowId ${if (isShared) "is shared" else "is not shared"}")
  }

  val activeToolWindowId: String?
    get() = focusedToolWindowId ?: toolWindowStates.entries.firstOrNull { it.value == BeToolWindowState.Active }?.key

  companion object {
    fun getInstance(session: ClientProjectSession) = ProtocolExtensions.getOrCreate(session, BackendToolWindowHost::class.java) {
      BackendToolWindowHost(session)
    }

    fun getAllInstances(project: Project): List<BackendToolWindowHost> = project.sessions(ClientKind.REMOTE).map { getInstance(it) }
  }
}

@Service(Service.Level.PROJECT)
class BackendServerToolWindowManager(private val project: Project) {
  fun getActiveWindowId(session: ClientProjectSession): String? =
    if (session.isLocal) ClientId.withExplicitClientId(session.clientId) { ToolWindowManager.getInstance(project).activeToolWindowId }
    else BackendToolWindowHost.getInstance(session).activeToolWindowId

  fun getActiveClients(toolWindowId: String, tabName: String?): List<ClientProjectSession> =
    project.sessions(ClientKind.REMOTE).filter { session ->
      val focus = BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation
      focus != null && focus.toolWindowId == toolWindowId && (tabName == null || focus.contentTabName == tabName)
    }

  companion object {
    fun getInstance(project: Project): BackendServerToolWindowManager = project.service()
  }
}
