// Stand-in for the remote-development server's popup reflection extension point (com.jetbrains.rdserver.ui.popup).
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.*
import com.intellij.ui.popup.*
import com.jetbrains.rd.ide.model.*

interface BackendBePopupReflectionHandler {
  fun shouldBeReflected(session: ClientAppSession, actionId: String?): Boolean

  fun reflectedPopupWasShown(popup: AbstractPopup, model: BeAbstractPopup)
}
