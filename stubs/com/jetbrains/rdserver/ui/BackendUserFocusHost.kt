// Stand-in for the remote-development server's focus tracking of clients (com.jetbrains.rdserver.ui).
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.getUserFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.getProtocolModel
import java.util.WeakHashMap

class BackendUserFocusHost(val session: ClientProjectSession) {
  val jumpRequests: ISignal<RdToolWindowFocusLocation> = Signal()

  fun jumpTo(focus: RdToolWindowFocusLocation) {
    println("[focus to ${session.name}] jump to tool window ${focus.toolWindowId}${focus.contentTabName?.let { " tab $it" } ?: ""}")
    jumpRequests.fire(focus)
  }

  companion object {
    private val hosts = WeakHashMap<ClientProjectSession, BackendUserFocusHost>()

    fun getInstance(session: ClientProjectSession): BackendUserFocusHost = synchronized(hosts) {
      hosts.getOrPut(session) { BackendUserFocusHost(session) }
    }

    fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? =
      if (session.isLocal) UserFocusManager.getInstance(session.project).currentFocus.value
      else session.getProtocolModel().getUserFocusModel().currentFocus.value
  }
}
