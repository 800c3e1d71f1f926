// Stand-in for the remote-development server's routing of host dialogs to clients (com.jetbrains.rdserver.ui.dialogs):
// a dialog opened for a guest is shown (printed) to that guest and answered like any headless dialog.
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.WeakHashMap

@Service(Service.Level.APP)
class HostDialogsRegistry {
  private val shownTo = WeakHashMap<DialogWrapper, ClientAppSession>()

  fun show(peer: DialogWrapperPeer, dialog: DialogWrapper, session: ClientAppSession, projectId: RdProjectId?) {
    synchronized(shownTo) { shownTo[dialog] = session }
    peer.isShowing = true
    val project = projectId?.let { " (project ${it.value})" } ?: ""
    val lines = HeadlessUi.describe(dialog.contentPane).joinToString("") { "\n  $it" }
    HeadlessUi.record("dialog to ${session.name}", dialog.title + project + lines, dialog)
    val exitCode = HeadlessUi.dialogAnswerer.let { if (it != null) it(dialog) else HeadlessUi.defaultDialogExitCode }
    exitCode?.let { dialog.answer(it) }
  }

  fun getSession(dialog: DialogWrapper): ClientAppSession? = synchronized(shownTo) { shownTo[dialog] }

  companion object {
    fun getInstance(): HostDialogsRegistry = service()
  }
}
