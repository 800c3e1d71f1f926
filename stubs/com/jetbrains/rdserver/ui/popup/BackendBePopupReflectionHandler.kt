// Stand-in for the remote-development server's popup reflection extension point (com.jetbrains.rdserver.ui.popup).
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.ListPopupImpl
import com.jetbrains.rd.ide.model.BeAbstractPopup

interface BackendBePopupReflectionHandler {
  fun shouldBeReflected(session: ClientAppSession, actionId: String?): Boolean

  fun reflectedPopupWasShown(popup: AbstractPopup, model: BeAbstractPopup)

  companion object {
    private val EP_NAME = ExtensionPointName<BackendBePopupReflectionHandler>("com.jetbrains.rdserver.popupReflectionHandler")

    /** The host shows [popup]: each handler that wants it reflected after the last action gets its model. */
    fun popupShown(popup: AbstractPopup) {
      val session = ClientSessionsManager.getAppSession()?.takeIf { it.isLocal } ?: return
      for (handler in EP_NAME.extensionList.filter { it.shouldBeReflected(session, ActionManagerEx.lastPreformedActionId) }) {
        val items = (popup as? ListPopupImpl<*>)?.itemTexts ?: listOf(HeadlessUi.textOf(popup.content))
        handler.reflectedPopupWasShown(popup, BeAbstractPopup(popup.title).apply { this.items.addAll(items) })
      }
    }
  }
}
