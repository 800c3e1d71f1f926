// Stand-in for the remote-development server's focus tracking of clients (com.jetbrains.rdserver.ui).
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.*
import com.intellij.openapi.ui.*
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.codeWithMe.focus.*
import com.jetbrains.rdserver.core.*

class BackendUserFocusHost(val session: ClientProjectSession) {
  fun jumpTo(focus: RdToolWindowFocusLocation) = HeadlessUi.record("focus to ${session.name}", "jump to ${focus.describe()}")

  companion object {
    fun getInstance(session: ClientProjectSession) = BackendUserFocusHost(session)

    fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? =
      if (session.isLocal) UserFocusManager.getInstance(session.project).currentFocus.value
      else session.getProtocolModel().userFocusModel.currentFocus.value
  }
}
