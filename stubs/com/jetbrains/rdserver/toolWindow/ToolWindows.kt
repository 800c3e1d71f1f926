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

/** How a tool window reaches clients: their own copy, a mirror of the host's shared by everyone, or not at all. */
enum class BackendToolWindowMode {
  Native, Mirror, Unsupported;

  val isMirrorLike: Boolean get() = this == Mirror
  val isUnsupported: Boolean get() = this == Unsupported
}

/** Lets a plug-in choose the mode of its tool windows; tool windows no provider knows use the built-in table. */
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

    /** The tool windows clients can use, as one line of text. */
    val supportedToolWindowsList: String
      get() = SplitBackendBundle.message("toolwindow.supported.list",
                                         builtInModes.filterValues { !it.isUnsupported }.keys.joinToString(", "))
  }
}

/** Gives the text a client sees in a tool window it cannot use. */
interface UnsupportedToolwindowMessageProvider {
  fun getUnsupportedToolwindowMessage(session: ClientProjectSession): BeEmptyText?

  companion object {
    val EP_NAME: ExtensionPointName<UnsupportedToolwindowMessageProvider> =
      ExtensionPointName("com.jetbrains.rdserver.unsupportedToolwindowMessageProvider")
  }
}

/** One remote client's tool windows as its IDE reports them, and what the host tells it about sharing. */
class BackendToolWindowHost(val session: ClientProjectSession) {
  /** Tool window id to its state on the client; windows not listed are hidden. */
  val toolWindowStates: IMutableViewableMap<String, BeToolWindowState> = ViewableMap()

  /** Tool window id to whether the client shares the window with other viewers. */
  val sharedAccess: IMutableViewableMap<String, Boolean> = ViewableMap()

  /** The window the client's focus is in counts as active even when no state was reported for it. */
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

    /** The hosts of every remote client of [project]. */
    fun getAllInstances(project: Project): List<BackendToolWindowHost> = project.sessions(ClientKind.REMOTE).map { getInstance(it) }
  }
}

/** Which tool window each user of a project is in. */
@Service(Service.Level.PROJECT)
class BackendServerToolWindowManager(private val project: Project) {
  fun getActiveWindowId(session: ClientProjectSession): String? =
    if (session.isLocal) ClientId.withExplicitClientId(session.clientId) { ToolWindowManager.getInstance(project).activeToolWindowId }
    else BackendToolWindowHost.getInstance(session).activeToolWindowId

  /** The remote clients whose focus is in [toolWindowId], on the tab [tabName] when one is given. */
  fun getActiveClients(toolWindowId: String, tabName: String?): List<ClientProjectSession> =
    project.sessions(ClientKind.REMOTE).filter { session ->
      val focus = BackendUserFocusHost.getCurrentFocus(session) as? RdToolWindowFocusLocation
      focus != null && focus.toolWindowId == toolWindowId && (tabName == null || focus.contentTabName == tabName)
    }

  companion object {
    fun getInstance(project: Project): BackendServerToolWindowManager = project.service()
  }
}
