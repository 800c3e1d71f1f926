package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.sessions
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/**
 * Guests of a project: the free session admits as many concurrent guests as the lobby allowed it, and a guest is
 * cut off by ending its client session (with all its project sessions).
 */
internal class CwmSessionManagerImpl(private val project: Project) : CwmSessionManager {
  companion object {
    private val LOG = logger<CwmSessionManagerImpl>()
  }

  /**
   * With no join link data there is no limit, so nothing is refused. With a limit of 2 and 2 guest
   * sessions this returns true, and a third guest is refused.
   */
  override fun isAtConcurrentGuestLimit(project: Project): Boolean {
    val guestLimit = BackendJoinLinkManager.getInstance(project).joinLinkData?.guestLimit ?: return false
    return project.sessions(ClientKind.GUEST).size >= guestLimit
  }

  override fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData) {
    // Only guest sessions may be ended here. Any other session is left running and only logged.
    if (!session.isGuest) {
      LOG.warn("Only guests can be disconnected, not $session")
      return
    }
    val application = ApplicationManager.getApplication()
    // The same steps run either at once or later on the UI thread.
    val disconnect = {
      LOG.info("Disconnecting ${session.name} (${session.clientId.value}) from ${project.name}: ${reason.reason}" +
               (reason.message?.let { " ($it)" } ?: ""))
      ClientSessionsManager.getInstance().unregisterSession(session.clientId)
    }
    // Ending a session runs its listeners, which expect the UI thread.
    if (application.isDispatchThread) disconnect() else application.invokeLater { disconnect() }
  }
}
