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
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import java.util.WeakHashMap

enum class BackendToolWindowMode {
  Native, Mirror, Unsupported;

  val isMirrorLike: Boolean get() = this == Mirror
  val isUnsupported: Boolean get() = this == Unsupported
}

interface BackendToolWindowModeProvider {
  fun getMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode?

  companion object {
    val EP_NAME: ExtensionPointName<BackendToolWindowModeProvider> = ExtensionPointName("com.jetbrains.rdserver.toolWindowModeProvider")

    private val builtInModes: Map<String, BackendToolWindowMode> = linkedMapOf(
      "CwmSession" to BackendToolWindowMode.Native,
      "Project" to BackendToolWindowMode.Native,
      "Structure" to BackendToolWindowMode.Native,
      "Commit" to BackendToolWindowMode.Native,
      "Terminal" to BackendToolWindowMode.Native,
      "Problems View" to BackendToolWindowMode.Native,
      "Run" to BackendToolWindowMode.Mirror,
      "Debug" to BackendToolWindowMode.Mirror,
      "Services" to BackendToolWindowMode.Mirror,
      "Version Control" to BackendToolWindowMode.Mirror,
    )

    fun getBackendToolWindowMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode =
      EP_NAME.computeSafeIfAny { it.getMode(toolWindowId, session) } ?: builtInModes[toolWindowId] ?: BackendToolWindowMode.Unsupported

    val supportedToolWindowsList: String
      get() = SplitBackendBundle.message("toolwindow.supported.list",
                                         builtInModes.filterValues { !it.isUnsupported }.keys.joinToString(", "))
  }
}

interface UnsupportedToolwindowMessageProvider {
  fun getUnsupportedToolwindowMessage(session: ClientProjectSession): BeEmptyText?

  companion object {
    val EP_NAME: ExtensionPointName<UnsupportedToolwindowMessageProvider> =
      ExtensionPointName("com.jetbrains.rdserver.unsupportedToolwindowMessageProvider")
  }
}

class BackendToolWindowHost(val session: ClientProjectSession) {
  val toolWindowStates: IMutableViewableMap<String, BeToolWindowState> = ViewableMap()

  val sharedAccess: IMutableViewableMap<String, Boolean> = ViewableMap()

  fun getToolWindowState(toolWindowId: String): BeToolWindowState {
    val focus = BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation
    if (focus?.toolWindowId == toolWindowId) return BeToolWindowState.Active
    return toolWindowStates[toolWindowId] ?: BeToolWindowState.Hidden
  }

  fun setToolWindowState(toolWindowId: String, state: BeToolWindowState) {
    toolWindowStates[toolWindowId] = state
  }

  fun setSharedAccess(toolWindowId: String, isShared: Boolean) {
    if (sharedAccess[toolWindowId] == isShared) return
    sharedAccess[toolWindowId] = isShared
    println("[tool window to ${session.name}] $toolWindowId ${if (isShared) "is shared" else "is not shared"}")
  }

  val activeToolWindowId: String?
    get() = (BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation)?.toolWindowId
            ?: toolWindowStates.entries.firstOrNull { it.value == BeToolWindowState.Active }?.key

  companion object {
    private val hosts = WeakHashMap<ClientProjectSession, BackendToolWindowHost>()

    fun getInstance(session: ClientProjectSession): BackendToolWindowHost = synchronized(hosts) {
      hosts.getOrPut(session) { BackendToolWindowHost(session) }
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
