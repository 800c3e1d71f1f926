// Stand-in for the IDE's file editor implementation (com.intellij.openapi.fileEditor.impl): documents loaded
// from the real files, text editors, and the project's editor manager keeping open and selected editors per
// client and publishing the file-editor events under that client's id.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JRootPane

class FileDocumentManagerImpl : FileDocumentManager() {
  private val documents = ConcurrentHashMap<String, Document>()

  override fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory) return null
    documents[file.path]?.let { return it }
    val bytes = file.contentsToByteArray()
    if (bytes.contains(0.toByte())) return null
    val document = EditorFactory.getInstance().createDocument(String(bytes, file.charset).replace("\r\n", "\n").replace('\r', '\n'))
    document.putUserData(FILE_KEY, file)
    return documents.putIfAbsent(file.path, document) ?: document
  }

  override fun getCachedDocument(file: VirtualFile): Document? = documents[file.path]

  override fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManager.file")

    val instance: FileDocumentManagerImpl = FileDocumentManagerImpl()
  }
}

class TextEditorImpl(private val myFile: VirtualFile, override val editor: Editor) : UserDataHolderBase(), TextEditor {
  override fun getComponent(): JComponent = editor.component

  override fun getName(): String = "Text"

  override fun getFile(): VirtualFile = myFile

  override fun isValid(): Boolean = !editor.isDisposed

  override fun dispose() {
    if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor)
  }

  override fun toString(): String = "TextEditor(${myFile.path}, client=${(editor as? EditorImpl)?.clientId?.value})"
}

class TextEditorProvider : FileEditorProvider {
  override val editorTypeId: String = "text-editor"

  override fun accept(project: Project, file: VirtualFile): Boolean = FileDocumentManager.getInstance().getDocument(file) != null

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val document = checkNotNull(FileDocumentManager.getInstance().getDocument(file)) { "No document for ${file.path}" }
    return TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project))
  }

  companion object {
    @JvmStatic
    fun getInstance(): TextEditorProvider = instance

    private val instance = TextEditorProvider()
  }
}

class FileEditorManagerImpl(private val project: Project) : FileEditorManager() {
  private class ClientEditors {
    val open = LinkedHashMap<VirtualFile, FileEditor>()
    var selected: FileEditor? = null
    val window = JRootPane()
  }

  private val clients = ConcurrentHashMap<ClientId, ClientEditors>()

  private fun current(): ClientEditors {
    val clientId = ClientId.current
    clients[clientId]?.let { return it }
    val editors = clients.computeIfAbsent(clientId) { ClientEditors() }
    ClientSessionsManager.getProjectSession(project, clientId)?.getService(ClientFileEditorManager::class.java)
    return editors
  }

  private val publisher: FileEditorManagerListener
    get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  override fun getProject(): Project = project

  override fun getSelectedTextEditor(): Editor? = (current().selected as? TextEditor)?.editor

  override fun getSelectedEditor(): FileEditor? = current().selected

  override fun getSelectedFiles(): Array<VirtualFile> = listOfNotNull(current().selected?.file).toTypedArray()

  override fun getOpenFiles(): Array<VirtualFile> = current().open.keys.toTypedArray()

  override fun isFileOpen(file: VirtualFile): Boolean = file in current().open

  override fun getEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(current().open[file]).toTypedArray()

  override fun getAllEditors(): Array<FileEditor> = current().open.values.toTypedArray()

  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val client = current()
    val opened = client.open[file]
    if (opened != null) {
      select(client, opened)
      return arrayOf(opened)
    }
    val provider = TextEditorProvider.getInstance()
    if (!provider.accept(project, file)) return emptyArray()
    val editor = provider.createEditor(project, file)
    client.open[file] = editor
    project.messageBus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(this, file, listOf(FileEditorWithProvider(editor, provider)))
    select(client, editor)
    publisher.fileOpened(this, file)
    return arrayOf(editor)
  }

  override fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
    val editors = openFile(descriptor.file, focusEditor)
    editors.filterIsInstance<TextEditor>().firstOrNull()?.let { descriptor.navigateIn(it.editor) }
    return editors.toList()
  }

  override fun closeFile(file: VirtualFile) {
    val client = current()
    val editor = client.open.remove(file) ?: return
    if (client.selected === editor) {
      select(client, client.open.values.lastOrNull())
    }
    Disposer.dispose(editor)
    publisher.fileClosed(this, file)
  }

  fun closeAllFiles() {
    val client = clients[ClientId.current] ?: return
    client.open.keys.toList().forEach { closeFile(it) }
    clients.remove(ClientId.current)
  }

  private fun select(client: ClientEditors, editor: FileEditor?) {
    val old = client.selected
    if (old === editor) return
    client.selected = editor
    client.window.contentPane.removeAll()
    editor?.let { client.window.contentPane.add(it.component) }
    publisher.selectionChanged(FileEditorManagerEvent(this, old?.file, old, editor?.file, editor))
  }
}
