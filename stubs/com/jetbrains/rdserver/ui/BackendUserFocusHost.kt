// Stand-in for the remote-development server's focus tracking of clients (com.jetbrains.rdserver.ui).
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.focus.describe
import com.jetbrains.rdserver.core.getProtocolModel

class BackendUserFocusHost(val session: ClientProjectSession) {
  fun jumpTo(focus: RdToolWindowFocusLocation) = HeadlessUi.record("focus to ${session.name}", "jump to ${focus.describe()}")

  companion object {
    fun getInstance(session: ClientProjectSession) = BackendUserFocusHost(session)

    fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? =
      if (session.isLocal) UserFocusManager.getInstance(session.project).currentFocus.value
      else session.getProtocolModel().userFocusModel.currentFocus.value
  }
}
