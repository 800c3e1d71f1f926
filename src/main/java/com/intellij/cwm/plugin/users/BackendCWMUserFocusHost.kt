/*
 * Tracks which file each Code With Me client has active on the backend and publishes it, as a
 * document id per client, to the active-clients model of every project session in each remote
 * session. A nested session listener subscribes to editor events and records or clears the current
 * client's file in a shared map, then queues an update. Updates pass through a 50 ms debounced
 * queue that runs on the EDT, and only each client's last update in a batch is applied. The same
 * map answers which clients are active in an editor.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.forEachSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class BackendCWMUserFocusHost(private val project: Project, coroutineScope: CoroutineScope) : CWMUserFocusHost(project) {

  /**
   * Does nothing unless the project's host is this backend class; the subscriptions are tied to
   * the join link lifetime, so they stop when that session ends.
   */
  class Listener(private val project: Project) : CodeWithMeSessionListener {
    override fun sessionCreated(joinLinkData: JoinLinkData) {
      val userFocusHost = CWMUserFocusHost.getInstance(project) as? BackendCWMUserFocusHost ?: return
      project.messageBus.connect(joinLinkData.lifetime.createNestedDisposable()).apply {
        subscribe(FileOpenedSyncListener.TOPIC, object : FileOpenedSyncListener {
          override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return
            // Re-notifies each client already mapped to the opened file, plus the current client,
            // so that they get a fresh update. If A and B map to the file and the current client
            // is A, A is queued twice, and the batch reduces that to one update.
            userFocusHost.clientToActiveFileMap.filter { it.value == file }.map { it.key }.let { clientIds ->
              // serverNotify for this client to register file
              (clientIds + ClientId.current).forEach { clientId ->
                userFocusHost.serverNotify(document, clientId)
              }
            }
          }
        })
        subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
          override fun selectionChanged(event: FileEditorManagerEvent) {
            // A null new editor means nothing is selected, so no file is recorded.
            val file = event.newEditor?.file ?: return
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return
            userFocusHost.serverNotify(document, ClientId.current)
          }

          override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
            val clientId = ClientId.current
            val activeFile = userFocusHost.clientToActiveFileMap[clientId] ?: return
            // Only closing the client's own active file clears its entry; closing any other file
            // leaves the entry as it is.
            if (activeFile != file) return

            userFocusHost.clientToActiveFileMap -= clientId
            userFocusHost.clientUpdates.queue(ClientUpdate.RemoveClient(clientId))
          }
        })
      }
    }
  }

  /**
   * Holds one file per client, so a new notification overwrites the client's previous file.
   */
  internal val clientToActiveFileMap: HashMap<ClientId, VirtualFile> = HashMap()

  /**
   * Collects queued updates for 50 ms and then hands the whole batch to
   * processBatchedClientUpdates on the EDT.
   */
  internal val clientUpdates: UpdateQueue<ClientUpdate> =
    DebouncedUpdates.forScope(coroutineScope, "cwm-user-focus-batch", 50.toDuration(DurationUnit.MILLISECONDS))
      .withContext(Dispatchers.EDT)
      .runBatched { processBatchedClientUpdates(it) }

  fun serverNotify(document: Document, clientId: ClientId) {
    ThreadingAssertions.assertEventDispatchThread()

    // A document with no backing file is ignored. The map is updated at once, so getActiveClients
    // sees the change before the debounced model update runs.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    clientToActiveFileMap[clientId] = file
    clientUpdates.queue(ClientUpdate.UpdateDocument(clientId, document))
  }

  private fun processBatchedClientUpdates(clientUpdates: List<ClientUpdate>) {
    // Keeps only each client's last update: [Update(A,d1), Remove(A), Update(A,d2)] becomes
    // Update(A,d2).
    val latestUpdates = clientUpdates.groupBy { it.clientId }.mapValues { it.value.last() }

    for ((clientId, clientUpdate) in latestUpdates) {
      when (clientUpdate) {
        is ClientUpdate.UpdateDocument -> {
          application.forEachSession(ClientKind.REMOTE) { appSession ->
            appSession.projectSessions.forEach { projectSession ->
              val activeClients = projectSession.protocolModel.cwmActiveClientsModel.activeClients
              // The synchronizer is looked up for each session. If the document has none in that
              // session, the client is removed there instead of keeping an old id.
              val documentSynchronizer = BackendDocumentHost.getInstance(appSession).tryGetSynchronizer(clientUpdate.document)
              if (documentSynchronizer != null) {
                activeClients[clientId.value] = documentSynchronizer.documentId
              }
              else {
                activeClients.remove(clientId.value)
              }
            }
          }
        }
        is ClientUpdate.RemoveClient -> {
          application.forEachSession(ClientKind.REMOTE) { appSession ->
            appSession.projectSessions.forEach { projectSession ->
              projectSession.protocolModel.cwmActiveClientsModel.activeClients.remove(clientId.value)
            }
          }
        }
      }
    }
  }

  override fun getActiveClients(editor: Editor, file: VirtualFile?): List<ClientId> {
    // Falls back to the file of the editor's document and returns an empty list when neither gives
    // a file.
    val virtualFile = file ?: FileDocumentManager.getInstance().getFile(editor.document) ?: return emptyList()
    return clientToActiveFileMap.filter { (_, f) -> f == virtualFile }.map { it.key }
  }

  override fun getLeadActiveToolWindowId(): String? =
    UserManager.getInstance(project).lead.value?.let { projectLead ->
      val leadClientId = projectLead.getClientId() ?: return null
      val rdProjectSession = ClientSessionsManager.getProjectSession(project, leadClientId) ?: return null
      BackendServerToolWindowManager.getInstance(project).getActiveWindowId(rdProjectSession)
    }

  /**
   * Both kinds carry a clientId so that a batch can be grouped by client.
   */
  internal sealed class ClientUpdate {
    abstract val clientId: ClientId

    data class UpdateDocument(override val clientId: ClientId, val document: Document) : ClientUpdate()

    data class RemoveClient(override val clientId: ClientId) : ClientUpdate()
  }
}
