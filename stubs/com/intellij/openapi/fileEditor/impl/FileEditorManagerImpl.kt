// Stand-in for the IDE's file editor implementation (com.intellij.openapi.fileEditor.impl): text editors over
// the real files' documents, and the project's editor manager keeping open and selected editors per client and
// publishing the file-editor events under that client's id.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFrame
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.DefaultFocusManager
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JRootPane

class TextEditorImpl(private val myFile: VirtualFile, override val editor: Editor) : TextEditor {
  override fun getComponent(): JComponent = editor.component

  override fun getFile(): VirtualFile = myFile

  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

class FileEditorManagerImpl(private val project: Project) : FileEditorManager() {
  private inner class ClientEditors {
    val open = LinkedHashMap<VirtualFile, FileEditor>()
    var selected: FileEditor? = null
    val window: JRootPane = object : JRootPane(), IdeFrame {
      override val project: Project get() = this@FileEditorManagerImpl.project
    }
  }

  private val clients = ConcurrentHashMap<ClientId, ClientEditors>()

  private fun current(): ClientEditors = clients.getOrPut(ClientId.current) {
    ClientSessionsManager.getProjectSession(project, ClientId.current)?.getService(ClientFileEditorManager::class.java)
    ClientEditors()
  }

  private val publisher: FileEditorManagerListener
    get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  override fun getSelectedTextEditor(): Editor? = (current().selected as? TextEditor)?.editor

  override fun getSelectedEditor(): FileEditor? = current().selected

  /**
   * Each file opens as a text editor over its document, and a file without a document gives an
   * empty array; the IDE instead builds editors from every provider that accepts the file, so
   * binary files and custom editors open there too.
   */
  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val client = current()
    val editor = client.open[file] ?: run {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
      TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project)).also { opened ->
        client.open[file] = opened
        project.messageBus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(this, file, listOf(FileEditorWithProvider(opened)))
      }
    }
    select(client, editor)
    if (focusEditor && ClientId.isCurrentlyUnderLocalId) focused = editor.component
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
    if (client.selected === editor) select(client, client.open.values.lastOrNull())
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
    // A guest's editors have no window here: the guest's IDE shows them.
    editor?.takeIf { ClientId.isCurrentlyUnderLocalId }?.let { client.window.contentPane.add(it.component) }
    HeadlessUi.record("editor", "${ClientId.current.value} selects ${editor?.file?.name ?: "no editor"}", editor)
    publisher.selectionChanged(FileEditorManagerEvent(this, old, editor))
  }

  companion object {
    /** Headless, the host's focus is in the editor it last opened with focus, while that editor shows in its window. */
    private var focused: Component? = null

    /**
     * Replaces the process-wide focus manager once, when the class first loads, so getFocusOwner
     * returns whatever openFile last stored; in the IDE the focus owner is the component holding
     * real keyboard focus.
     */
    init {
      FocusManager.setCurrentManager(object : DefaultFocusManager() {
        override fun getFocusOwner(): Component? = focused
      })
    }
  }
}
