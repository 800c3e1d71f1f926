// Stand-in for the IDE's editor API (com.intellij.openapi.editor): documents, editors, carets, selections and
// the editor factory. Visual positions equal logical ones (no folding, no soft wraps).
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream
import javax.swing.JComponent

/**
 * Holds fixed text and has no methods to edit it, unlike the IDE's Document, which can be changed
 * and notifies its listeners.
 */
class Document(val text: String, internal val file: VirtualFile? = null)

data class LogicalPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition(val line: Int, val column: Int)

interface Editor {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val markupModel: MarkupModel
  val component: JComponent
  val isDisposed: Boolean

  fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val before = document.text.take(offset)
    return LogicalPosition(before.count { it == '\n' }, before.length - before.lastIndexOf('\n') - 1)
  }

  fun offsetToVisualPosition(offset: Int): VisualPosition = offsetToLogicalPosition(offset).let { VisualPosition(it.line, it.column) }
}

internal fun <T> MutableList<T>.addUntilDisposed(listener: T, parentDisposable: Disposable) {
  add(listener)
  Disposer.register(parentDisposable, Disposable { remove(listener) })
}

class Caret internal constructor(val editor: Editor) {
  var offset: Int = 0
    private set
  private var selection: IntRange? = null

  val logicalPosition: LogicalPosition get() = editor.offsetToLogicalPosition(offset)
  val visualPosition: VisualPosition get() = editor.offsetToVisualPosition(offset)
  val selectionStart: Int get() = selection?.first ?: offset
  val selectionEnd: Int get() = selection?.last ?: offset

  fun hasSelection(): Boolean = selectionStart != selectionEnd

  fun moveToOffset(offset: Int) {
    val newOffset = offset.coerceIn(0, editor.document.text.length)
    if (newOffset == this.offset) return
    this.offset = newOffset
    editor.caretModel.listeners.forEach { it.caretPositionChanged(CaretEvent(this)) }
  }

  fun setSelection(startOffset: Int, endOffset: Int) =
    changeSelection(minOf(startOffset, endOffset).coerceAtLeast(0)..maxOf(startOffset, endOffset).coerceAtMost(editor.document.text.length))

  fun removeSelection() = changeSelection(null)

  private fun changeSelection(range: IntRange?) {
    val old = selectionStart to selectionEnd
    selection = range
    if (old != selectionStart to selectionEnd) editor.selectionModel.listeners.forEach { it.selectionChanged(SelectionEvent(this)) }
  }
}

class CaretModel internal constructor(editor: Editor) {
  internal val listeners = CopyOnWriteArrayList<CaretListener>()

  val primaryCaret: Caret = Caret(editor)
  /**
   * Always exactly one caret here, while the IDE's caret model can hold several carets and lists
   * all of them.
   */
  val allCarets: List<Caret> get() = listOf(primaryCaret)
  val offset: Int get() = primaryCaret.offset

  fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) = listeners.addUntilDisposed(listener, parentDisposable)
}

class SelectionModel internal constructor(private val editor: Editor) {
  internal val listeners = CopyOnWriteArrayList<SelectionListener>()

  fun setSelection(startOffset: Int, endOffset: Int) = editor.caretModel.primaryCaret.setSelection(startOffset, endOffset)

  fun removeSelection() = editor.caretModel.primaryCaret.removeSelection()

  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) =
    listeners.addUntilDisposed(listener, parentDisposable)
}

class EditorFactory {
  private val editors = CopyOnWriteArrayList<EditorImpl>()

  fun createEditor(document: Document, project: Project?): Editor =
    EditorImpl(document, project, ClientId.current).also { editors.add(it) }

  fun releaseEditor(editor: Editor) {
    if (editors.remove(editor)) Disposer.dispose((editor as EditorImpl).disposable)
  }

  fun getEditors(document: Document, project: Project? = null): Array<Editor> =
    editors.filter { it.document == document && (project == null || it.project == project) }.toTypedArray<Editor>()

  fun editors(document: Document, project: Project?): Stream<Editor> = Stream.of(*getEditors(document, project))

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
