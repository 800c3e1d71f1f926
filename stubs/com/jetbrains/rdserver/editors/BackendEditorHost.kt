// Stand-in for the remote-development server's editor synchronization (com.jetbrains.rdserver.editors): each editor a
// client has open is one text control of its document's synchronizer.
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rdserver.document.BackendDocumentHost

fun Editor.clientId() = (this as? EditorImpl)?.clientId ?: ClientId.localId

object BackendEditorHost {
  fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? {
    if (editor.isDisposed || editor.clientId() != session.clientId) return null
    val synchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(editor.document) ?: return null
    val id = TextControlId(synchronizer.documentId, "editor-${System.identityHashCode(editor)}")
    val textControls = synchronizer.modelDocument.textControls
    if (!textControls.containsKey(id)) {
      textControls[id] = TextControlModel()
      if (editor is EditorImpl) Disposer.register(editor.disposable, Disposable { textControls.remove(id) })
    }
    return id
  }

  fun getTextControlModel(editor: Editor): TextControlModel? {
    val session = ClientSessionsManager.getAppSession(editor.clientId())?.takeIf { !it.isLocal } ?: return null
    val id = textControlIdForSession(editor, session) ?: return null
    return BackendDocumentHost.getInstance(session).tryGetSynchronizer(editor.document)?.modelDocument?.textControls?.get(id)
  }
}
