// Stand-in for the remote-development server's popup reflection extension point (com.jetbrains.rdserver.ui.popup).
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.BeAbstractPopup

interface BackendBePopupReflectionHandler {
  fun shouldBeReflected(session: ClientAppSession, actionId: String?): Boolean

  fun reflectedPopupWasShown(popup: AbstractPopup, model: BeAbstractPopup)

  companion object {
    val EP_NAME: ExtensionPointName<BackendBePopupReflectionHandler> = ExtensionPointName("com.jetbrains.rdserver.popupReflectionHandler")
  }
}
