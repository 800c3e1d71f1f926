@file:JvmName("FollowClientPopupsListenerKt")

package com.intellij.cwm.plugin.following.popups

import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ui.bindable.popup.PopupUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocolModel

/**
 * Shows the leader's popup to every follower session, sharing the given lifetime.
 */
fun fireLeadsPopupWasShown(lifetime: Lifetime, session: ClientProjectSession, popupModel: BeAbstractPopup) {
  ClientFollowMeManager.getInstance(session).followerSessions.forEach { followerSession ->
    if (followerSession.isLocal) {
      // Local followers get the popup directly, marked as reflected.
      PopupUtils.showPopup(popupModel, session.project, lifetime, markAsReflected = true, followerSession.appSession)
    }
    else {
      val protocolModel = followerSession.getProtocolModel()
      // Remote followers get a clone kept in sync with the original for the lifetime.
      val bindablePopup = popupModel.deepClone()
      popupModel.synchronizeWith(lifetime, bindablePopup)
      protocolModel.leadsPopupModel.set(bindablePopup)
    }
  }
}
