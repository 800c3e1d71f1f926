// Stand-in for the IDE's file editor API (com.intellij.openapi.fileEditor): text editors, documents of files,
// the file-editor events and topics, navigation to a file offset and the per-client editor manager.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventListener
import java.util.concurrent.ConcurrentHashMap

interface TextEditor : FileEditor {
  val editor: Editor
}

class FileDocumentManager {
  private val documents = ConcurrentHashMap<String, Document>()

  /**
   * Reads the file once and keeps its document by path for good, so later changes on disk are not
   * seen, and any file holding a zero byte counts as having no document. The IDE's manager reloads
   * documents when their file changes and decides binary files by file type.
   */
  fun getDocument(file: VirtualFile): Document? = if (file.isDirectory) null else documents.getOrPut(file.path) {
    val bytes = file.contentsToByteArray()
    if (0.toByte() in bytes) return null
    Document(String(bytes, file.charset).replace("\r\n", "\n").replace('\r', '\n'), file)
  }

  fun getFile(document: Document): VirtualFile? = document.file

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}

class FileEditorManagerEvent(val manager: FileEditorManager, val oldEditor: FileEditor?, val newEditor: FileEditor?)

interface FileEditorManagerListener : EventListener {
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> =
      Topic(FileEditorManagerListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

interface FileOpenedSyncListener : EventListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}

  companion object {
    val TOPIC: Topic<FileOpenedSyncListener> = Topic(FileOpenedSyncListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

interface FileEditorNavigatable {
  val file: VirtualFile

  fun navigate(requestFocus: Boolean)

  fun navigateIn(editor: Editor)
}

class OpenFileDescriptor @JvmOverloads constructor(val project: Project, override val file: VirtualFile, val offset: Int = -1)
  : FileEditorNavigatable {

  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openFileEditor(this, requestFocus)
  }

  override fun navigateIn(editor: Editor) {
    if (offset < 0) return
    editor.caretModel.primaryCaret.removeSelection()
    editor.caretModel.moveToOffset(offset)
  }
}

class ClientFileEditorManager(private val session: ClientProjectSession) : Disposable {
  private val manager: FileEditorManagerImpl get() = FileEditorManager.getInstance(session.project) as FileEditorManagerImpl

  private fun <T> asClient(action: () -> T): T = ClientId.withExplicitClientId(session.clientId, action)

  init {
    // A guest's editors close when its connection ends.
    session.appSession.lifetime.onTermination { dispose() }
  }

  val selectedTextEditor: Editor? get() = asClient { manager.selectedTextEditor }

  fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> = asClient { manager.openFile(file, focusEditor).toList() }

  fun closeFile(file: VirtualFile) = asClient { manager.closeFile(file) }

  override fun dispose() {
    if (!session.project.isDisposed) asClient { manager.closeAllFiles() }
  }
}
