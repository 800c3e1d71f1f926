// Stand-in for the remote-development server's document synchronization (com.jetbrains.rdserver.document): one host per
// client application session, one synchronizer per document the client has open in an editor.
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.DocumentModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdserver.editors.clientId
import java.util.WeakHashMap

class BackendDocumentSynchronizer(val document: Document, val documentId: RdDocumentId) {
  val modelDocument: DocumentModel = DocumentModel()
}

class BackendDocumentHost(val session: ClientAppSession) {
  private val synchronizers = WeakHashMap<Document, BackendDocumentSynchronizer>()
  private var nextId = 0

  fun tryGetSynchronizer(document: Document): BackendDocumentSynchronizer? = synchronized(synchronizers) {
    synchronizers[document]?.let { return it }
    val openedByClient = EditorFactory.getInstance().getEditors(document).any { !it.isDisposed && it.clientId() == session.clientId }
    if (!openedByClient) return null
    val name = FileDocumentManager.getInstance().getFile(document)?.path ?: "document-${++nextId}"
    BackendDocumentSynchronizer(document, RdDocumentId(name)).also { synchronizers[document] = it }
  }

  companion object {
    private val hosts = WeakHashMap<ClientAppSession, BackendDocumentHost>()

    fun getInstance(session: ClientAppSession): BackendDocumentHost = synchronized(hosts) {
      hosts.getOrPut(session) { BackendDocumentHost(session) }
    }
  }
}
