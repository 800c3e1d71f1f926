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
import java.util.WeakHashMap

fun Editor.clientId(): ClientId = (this as? EditorImpl)?.clientId ?: ClientId.localId

object BackendEditorHost {
  private val editorIds = WeakHashMap<Editor, String>()
  private var nextEditorId = 0

  fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? {
    if (editor.isDisposed || editor.clientId() != session.clientId) return null
    val synchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(editor.document) ?: return null
    val (editorId, isNew) = synchronized(editorIds) {
      editorIds[editor]?.let { it to false } ?: "editor-${++nextEditorId}".also { editorIds[editor] = it }.let { it to true }
    }
    val id = TextControlId(synchronizer.documentId, editorId)
    val textControls = synchronizer.modelDocument.textControls
    if (!textControls.containsKey(id)) {
      textControls[id] = TextControlModel()
      if (isNew && editor is EditorImpl) {
        Disposer.register(editor.disposable, Disposable { textControls.remove(id) })
      }
    }
    return id
  }

  fun getTextControlModel(editor: Editor): TextControlModel? {
    val session = ClientSessionsManager.getAppSession(editor.clientId()) ?: return null
    if (session.isLocal) return null
    val id = textControlIdForSession(editor, session) ?: return null
    val synchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(editor.document) ?: return null
    return synchronizer.modelDocument.textControls[id]
  }
}
