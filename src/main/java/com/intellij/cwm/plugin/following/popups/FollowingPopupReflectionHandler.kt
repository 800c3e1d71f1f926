/*
 * Decides whether a popup shown in the local client should be mirrored to followers, and forwards
 * it to them once it is shown. The project is taken from the IDE frame that owns keyboard focus.
 * Nothing is reflected without a focused frame or project session, or with a disposed session.
 * Otherwise, reflection needs at least one follower and an action id the follow manager accepts.
 */
package com.intellij.cwm.plugin.following.popups

import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.ComponentUtil
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.popup.BackendBePopupReflectionHandler
import javax.swing.FocusManager

internal class FollowingPopupReflectionHandler : BackendBePopupReflectionHandler {
  private fun tryGuessFocusedProject(): Project? = ComponentUtil.getParentOfType(IdeFrame::class.java, FocusManager.getCurrentManager().focusOwner)?.project

  override fun shouldBeReflected(session: ClientAppSession, actionId: String?): Boolean {
    require(session.isLocal)

    val focusedProject = tryGuessFocusedProject() ?: return false
    val projectSession = session.getProjectSession(focusedProject)

    if (projectSession == null || projectSession.isDisposed) return false

    val followMeManager = ClientFollowMeManager.getInstance(projectSession)
    return followMeManager.followerSessions.isNotEmpty() &&
           followMeManager.canReflectPopupToFollowers(actionId)
  }

  /**
   * No popup lifetime is available here, so any sync for remote followers' clones is bound to
   * Lifetime.Eternal.
   */
  override fun reflectedPopupWasShown(popup: AbstractPopup, model: BeAbstractPopup) =
    fireLeadsPopupWasShown(Lifetime.Eternal, ClientSessionsUtil.getCurrentSession(popup.project), model)
}
