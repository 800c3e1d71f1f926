// Stand-in for the IDE's file editor API (com.intellij.openapi.fileEditor): text editors, documents of files,
// the file-editor events and topics, navigation to a file offset and the per-client editor manager.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventListener

interface TextEditor : FileEditor {
  val editor: Editor
}

interface FileEditorProvider {
  val editorTypeId: String

  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

abstract class FileDocumentManager {
  abstract fun getDocument(file: VirtualFile): Document?

  abstract fun getCachedDocument(file: VirtualFile): Document?

  abstract fun getFile(document: Document): VirtualFile?

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = FileDocumentManagerImpl.instance
  }
}

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val oldEditor: FileEditor?,
  val newFile: VirtualFile?,
  val newEditor: FileEditor?,
)

interface FileEditorManagerListener : EventListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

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

  fun canNavigate(): Boolean

  fun navigate(requestFocus: Boolean)

  fun navigateIn(editor: Editor)
}

class OpenFileDescriptor @JvmOverloads constructor(val project: Project, override val file: VirtualFile, val offset: Int = -1)
  : FileEditorNavigatable {

  override fun canNavigate(): Boolean = file.isValid

  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openFileEditor(this, requestFocus)
  }

  override fun navigateIn(editor: Editor) {
    if (offset < 0) return
    editor.caretModel.removeSecondaryCarets()
    editor.caretModel.primaryCaret.removeSelection()
    editor.caretModel.moveToOffset(offset)
  }

  override fun toString(): String = "OpenFileDescriptor(${file.path}, offset=$offset)"
}

class ClientFileEditorManager(private val session: ClientProjectSession) : Disposable {
  private val manager: FileEditorManagerImpl get() = FileEditorManager.getInstance(session.project) as FileEditorManagerImpl

  private fun <T> asClient(action: () -> T): T = ClientId.withExplicitClientId(session.clientId, action)

  val selectedTextEditor: Editor? get() = asClient { manager.selectedTextEditor }

  val selectedEditor: FileEditor? get() = asClient { manager.selectedEditor }

  val selectedFiles: List<VirtualFile> get() = asClient { manager.selectedFiles.toList() }

  val openFiles: List<VirtualFile> get() = asClient { manager.openFiles.toList() }

  fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> = asClient { manager.openFile(file, focusEditor).toList() }

  fun closeFile(file: VirtualFile) = asClient { manager.closeFile(file) }

  override fun dispose() {
    if (session.project.isDisposed) return
    asClient { manager.closeAllFiles() }
  }
}
