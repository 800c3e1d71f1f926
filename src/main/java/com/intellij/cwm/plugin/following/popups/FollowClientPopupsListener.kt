/*
 * Mirrors popups opened by a leading client to the clients following it. A session listener
 * watches each session's active popups over the protocol. For each popup shown, it checks the most
 * recently performed action with the follow manager, and fireLeadsPopupWasShown copies the popup
 * to every follower if that action may be reflected. Local followers get the popup shown directly
 * and marked as reflected. Remote followers get a deep clone that is kept in sync with the
 * original and set on their protocol model.
 */
package com.intellij.cwm.plugin.following.popups

import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ui.bindable.popup.PopupUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.getProtocolModel

internal object FollowClientPopupsListener {
  class SessionListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      val bePopups = session.appSession.getProtocol().getUIAutomationInteractionModel().activePopups

      // The lifetime lt ends when the popup leaves the active set, which also ends any follower
      // sync started for it.
      bePopups.viewNotNull(lifetime) { lt, popup ->
        fireClientPopupWasShown(lt, session, popup.value)
      }
    }
  }

  private fun fireClientPopupWasShown(lifetime: Lifetime, session: ClientProjectSession, popup: BeAbstractPopup) {
    val actionId = (ActionManager.getInstance() as ActionManagerEx).lastPreformedActionId
    if (ClientFollowMeManager.getInstance(session).canReflectPopupToFollowers(actionId)) {
      fireLeadsPopupWasShown(lifetime, session, popup)
    }
  }
}

fun fireLeadsPopupWasShown(lifetime: Lifetime, session: ClientProjectSession, popupModel: BeAbstractPopup) {
  ClientFollowMeManager.getInstance(session).followerSessions.forEach { followerSession ->
    if (followerSession.isLocal) {
      PopupUtils.showPopup(popupModel, session.project, lifetime, markAsReflected = true, followerSession.appSession)
    }
    else {
      val protocolModel = followerSession.getProtocolModel()
      // Each remote follower gets its own clone, and each clone is synchronized with the original
      // for as long as the given lifetime lasts.
      val bindablePopup = popupModel.deepClone()
      popupModel.synchronizeWith(lifetime, bindablePopup)
      protocolModel.leadsPopupModel.set(bindablePopup)
    }
  }
}
