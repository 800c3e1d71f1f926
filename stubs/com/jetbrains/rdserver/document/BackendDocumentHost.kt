// Stand-in for the remote-development server's document synchronization (com.jetbrains.rdserver.document): one host per
// client application session, one synchronizer per document the client has open in an editor.
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.DocumentModel
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdserver.editors.clientId
import java.util.WeakHashMap

class BackendDocumentSynchronizer(val documentId: RdDocumentId) {
  val modelDocument = DocumentModel()
}

class BackendDocumentHost(val session: ClientAppSession) {
  private val synchronizers = WeakHashMap<Document, BackendDocumentSynchronizer>()

  fun tryGetSynchronizer(document: Document): BackendDocumentSynchronizer? = synchronized(synchronizers) {
    synchronizers[document]?.let { return it }
    if (EditorFactory.getInstance().getEditors(document).none { !it.isDisposed && it.clientId() == session.clientId }) return null
    val name = FileDocumentManager.getInstance().getFile(document)?.path ?: "document-${System.identityHashCode(document)}"
    BackendDocumentSynchronizer(RdDocumentId(name)).also { synchronizers[document] = it }
  }

  companion object {
    fun getInstance(session: ClientAppSession) = ProtocolExtensions.getOrCreate(session, BackendDocumentHost::class.java) {
      BackendDocumentHost(session)
    }
  }
}
