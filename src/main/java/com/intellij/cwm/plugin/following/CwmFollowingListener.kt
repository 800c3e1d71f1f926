/*
 * Wires following to focus changes for the length of a Code With Me session. When the session is
 * created, it registers a listener for each remote client's focus changes and subscribes to
 * changes in the follower map and to the host's own focus. Each trigger calls the project-level
 * CwmLeadFocusHolder, which pushes the lead's current focus to its followers. The holder remembers
 * the last focus sent to each follower, so an unchanged focus causes no repeated jump.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.ui.BackendUserFocusHost

class CwmFollowingListener(private val project: Project) : CodeWithMeSessionListener {

  override fun sessionCreated(joinLinkData: JoinLinkData) {
    val lifetime = joinLinkData.lifetime
    // The connection's disposable is nested in the join link lifetime, so the subscription ends
    // with the session.
    application
      .messageBus
      .connect(lifetime.createNestedDisposable())
      .subscribe(RemoteClientSessionListener.TOPIC, CwmFollowingFocusListener())

    val focusHolder = project.service<CwmLeadFocusHolder>()

    // Each event's key is the follower and its new value is the lead. A null lead means following
    // stopped, so only that follower's remembered focus is cleared. Otherwise the lead's focus is
    // pushed to all its followers at once.
    FollowMeManager.getInstance(project).followers.advise(lifetime) { event ->
      val leadId = event.newValueOpt
      val followerId = event.key
      if (leadId == null) {
        // The !! assumes the follower's session still exists when the event arrives, and throws
        // otherwise.
        val follower = ClientSessionsManager.getProjectSession(project, followerId)!!
        focusHolder.setLeadFocus(follower, null)
      } else {
        val lead = ClientSessionsManager.getProjectSession(project, leadId)!!
        focusHolder.refreshActiveToolWindow(lead)
      }
    }

    // Covers the host's own focus changes, which do not arrive through a client protocol model.
    UserFocusManager.getInstance(project).currentFocus.advise(lifetime) {
      val localSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
      focusHolder.refreshActiveToolWindow(localSession)
    }
  }

  class CwmFollowingFocusListener : RemoteClientSessionListener {
    override fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      val protocol = session.protocolModel
      val userFocusModel = protocol.userFocusModel
      // Fires on every change of the remote client's focus and stops when that session's lifetime
      // ends.
      userFocusModel.currentFocus.change.advise(lifetime) {
        val focusHolder = session.project.service<CwmLeadFocusHolder>()
        focusHolder.refreshActiveToolWindow(session)
      }
    }
  }

  @Service(Service.Level.PROJECT)
  private class CwmLeadFocusHolder(private val project: Project) {

    /**
     * Holds the last focus pushed to each follower session, and null after following stops.
     */
    private val oldLeadFocus = mutableMapOf<ClientProjectSession, RdFocusLocation?>()

    fun setLeadFocus(session: ClientProjectSession, userFocus: RdFocusLocation?) {
      // Skips a repeat of the same focus. Storing null first means the next real focus differs, so
      // it is not skipped.
      if (oldLeadFocus[session] == userFocus) return
      oldLeadFocus[session] = userFocus
      if (userFocus == null) return
      // Only a tool-window focus causes a jump; any other focus is just recorded.
      when (userFocus) {
        is RdToolWindowFocusLocation -> BackendUserOperations.jumpTo(session, userFocus)
        else -> {}
      }
    }

    fun refreshActiveToolWindow(leadSession: ClientProjectSession) {
      // The lead's focus is read once and the same value is given to each follower.
      val userFocus = BackendUserFocusHost.getCurrentFocus(leadSession)
      for (followerSession in ClientFollowMeManager.getInstance(leadSession).followerSessions) {
        setLeadFocus(followerSession, userFocus)
      }
    }
  }
}
