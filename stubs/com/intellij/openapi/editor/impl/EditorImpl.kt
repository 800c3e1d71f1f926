// Stand-in for the IDE's editor implementation (com.intellij.openapi.editor.impl): a text document, an editor
// that remembers the client it was opened for, its carets and selections, and the editor factory.
package com.intellij.openapi.editor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.MarkupModelImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val chars = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override var modificationStamp: Long = 0
    private set

  override val text: String get() = chars.toString()
  override val charsSequence: CharSequence get() = text
  override val textLength: Int get() = chars.length
  override val lineCount: Int get() = chars.count { it == '\n' } + 1

  override fun getLineNumber(offset: Int): Int {
    require(offset in 0..chars.length) { "Offset $offset outside 0..${chars.length}" }
    var line = 0
    for (i in 0 until offset) if (chars[i] == '\n') line++
    return line
  }

  override fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Line $line outside 0..<$lineCount" }
    var start = 0
    repeat(line) { start = chars.indexOf("\n", start) + 1 }
    return start
  }

  override fun getLineEndOffset(line: Int): Int {
    val start = getLineStartOffset(line)
    val end = chars.indexOf("\n", start)
    return if (end < 0) chars.length else end
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    require(startOffset in 0..endOffset && endOffset <= chars.length) { "Range $startOffset..$endOffset outside 0..${chars.length}" }
    val event = DocumentEvent(this, startOffset, chars.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    chars.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    listeners.forEach { it.documentChanged(event) }
  }

  override fun setText(text: CharSequence) = replaceString(0, chars.length, text)

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }
}

class EditorImpl(override val document: Document, override val project: Project?, val clientId: ClientId) : UserDataHolderBase(), Editor {
  val disposable: Disposable = Disposer.newDisposable("Editor of ${clientId.value}")

  override val contentComponent: JComponent = JPanel()
  override val component: JComponent = JPanel(BorderLayout()).apply { add(contentComponent, BorderLayout.CENTER) }
  override val caretModel: CaretModelImpl = CaretModelImpl(this)
  override val selectionModel: SelectionModel = SelectionModelImpl(this)
  override val markupModel: MarkupModel = MarkupModelImpl(document, disposable)

  override val isDisposed: Boolean get() = Disposer.isDisposed(disposable)

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = caretModel.documentChanged(event)
    }, disposable)
  }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val clamped = offset.coerceIn(0, document.textLength)
    val line = document.getLineNumber(clamped)
    return LogicalPosition(line, clamped - document.getLineStartOffset(line))
  }

  override fun offsetToVisualPosition(offset: Int): VisualPosition = logicalToVisualPosition(offsetToLogicalPosition(offset))

  override fun logicalPositionToOffset(pos: LogicalPosition): Int {
    val line = pos.line.coerceIn(0, document.lineCount - 1)
    val start = document.getLineStartOffset(line)
    return (start + pos.column.coerceAtLeast(0)).coerceAtMost(document.getLineEndOffset(line))
  }

  override fun logicalToVisualPosition(pos: LogicalPosition): VisualPosition = VisualPosition(pos.line, pos.column, pos.leansForward)

  override fun visualToLogicalPosition(pos: VisualPosition): LogicalPosition = LogicalPosition(pos.line, pos.column, pos.leansRight)

  override fun toString(): String = "EditorImpl(client=${clientId.value}, document=$document)"
}

class CaretImpl(override val editor: EditorImpl) : UserDataHolderBase(), Caret {
  override var offset: Int = 0
    private set
  private var selStart = 0
  private var selEnd = 0
  private var selected = false

  override var isValid: Boolean = true
    internal set

  override val caretModel: CaretModel get() = editor.caretModel
  override val logicalPosition: LogicalPosition get() = editor.offsetToLogicalPosition(offset)
  override val visualPosition: VisualPosition get() = editor.offsetToVisualPosition(offset)
  override val selectionStart: Int get() = if (selected) selStart else offset
  override val selectionEnd: Int get() = if (selected) selEnd else offset
  override val selectedText: String? get() = if (hasSelection()) editor.document.text.substring(selStart, selEnd) else null

  override fun hasSelection(): Boolean = selected && selStart != selEnd

  override fun moveToOffset(offset: Int) {
    val newOffset = offset.coerceIn(0, editor.document.textLength)
    if (newOffset == this.offset) return
    val old = logicalPosition
    this.offset = newOffset
    editor.caretModel.fireCaretMoved(CaretEvent(this, old, logicalPosition))
  }

  override fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(editor.logicalPositionToOffset(pos))

  override fun setSelection(startOffset: Int, endOffset: Int) {
    val length = editor.document.textLength
    val start = minOf(startOffset, endOffset).coerceIn(0, length)
    val end = maxOf(startOffset, endOffset).coerceIn(0, length)
    changeSelection(true, start, end)
  }

  override fun removeSelection() = changeSelection(false, offset, offset)

  private fun changeSelection(selected: Boolean, start: Int, end: Int) {
    val oldStart = selectionStart
    val oldEnd = selectionEnd
    this.selected = selected
    selStart = start
    selEnd = end
    if (oldStart != selectionStart || oldEnd != selectionEnd) {
      (editor.selectionModel as SelectionModelImpl).fireSelectionChanged(SelectionEvent(editor, this, oldStart, oldEnd, selectionStart, selectionEnd))
    }
  }

  internal fun documentChanged(event: DocumentEvent) {
    fun shift(o: Int): Int = when {
      o <= event.offset -> o
      o >= event.offset + event.oldLength -> o + event.newLength - event.oldLength
      else -> event.offset + event.newLength
    }
    val oldOffset = offset
    offset = shift(offset)
    selStart = shift(selStart)
    selEnd = shift(selEnd)
    if (oldOffset != offset) editor.caretModel.fireCaretMoved(CaretEvent(this, editor.offsetToLogicalPosition(oldOffset), logicalPosition))
  }

  override fun toString(): String = "Caret(offset=$offset, selection=$selectionStart..$selectionEnd)"
}

class CaretModelImpl(private val editor: EditorImpl) : CaretModel {
  private val carets = CopyOnWriteArrayList(listOf(CaretImpl(editor)))
  private val listeners = CopyOnWriteArrayList<CaretListener>()

  override val primaryCaret: Caret get() = carets.last()
  override val currentCaret: Caret get() = primaryCaret
  override val allCarets: List<Caret> get() = carets.sortedBy { it.offset }
  override val caretCount: Int get() = carets.size
  override val offset: Int get() = primaryCaret.offset
  override val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition
  override val visualPosition: VisualPosition get() = primaryCaret.visualPosition

  override fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)

  override fun addCaret(pos: LogicalPosition, makePrimary: Boolean): Caret? {
    val offset = editor.logicalPositionToOffset(pos)
    if (carets.any { it.offset == offset }) return null
    val caret = CaretImpl(editor)
    caret.moveToOffset(offset)
    if (makePrimary) carets.add(caret) else carets.add(0, caret)
    val position = caret.logicalPosition
    listeners.forEach { it.caretAdded(CaretEvent(caret, position, position)) }
    return caret
  }

  override fun removeCaret(caret: Caret): Boolean {
    if (carets.size == 1 || !carets.remove(caret)) return false
    (caret as CaretImpl).isValid = false
    val position = caret.logicalPosition
    listeners.forEach { it.caretRemoved(CaretEvent(caret, position, position)) }
    return true
  }

  override fun removeSecondaryCarets() {
    carets.filter { it !== primaryCaret }.forEach { removeCaret(it) }
  }

  override fun addCaretListener(listener: CaretListener) {
    listeners.add(listener)
  }

  override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  override fun removeCaretListener(listener: CaretListener) {
    listeners.remove(listener)
  }

  internal fun fireCaretMoved(event: CaretEvent) {
    listeners.forEach { it.caretPositionChanged(event) }
  }

  internal fun documentChanged(event: DocumentEvent) {
    carets.forEach { it.documentChanged(event) }
  }
}

class SelectionModelImpl(override val editor: EditorImpl) : SelectionModel {
  private val listeners = CopyOnWriteArrayList<SelectionListener>()

  override val selectionStart: Int get() = editor.caretModel.primaryCaret.selectionStart
  override val selectionEnd: Int get() = editor.caretModel.primaryCaret.selectionEnd
  override val selectedText: String? get() = editor.caretModel.primaryCaret.selectedText

  override fun hasSelection(): Boolean = editor.caretModel.primaryCaret.hasSelection()

  override fun setSelection(startOffset: Int, endOffset: Int) = editor.caretModel.primaryCaret.setSelection(startOffset, endOffset)

  override fun removeSelection() = editor.caretModel.primaryCaret.removeSelection()

  override fun addSelectionListener(listener: SelectionListener) {
    listeners.add(listener)
  }

  override fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  override fun removeSelectionListener(listener: SelectionListener) {
    listeners.remove(listener)
  }

  internal fun fireSelectionChanged(event: SelectionEvent) {
    listeners.forEach { it.selectionChanged(event) }
  }
}

class EditorFactoryImpl : EditorFactory() {
  private val editors = CopyOnWriteArrayList<EditorImpl>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  override fun createEditor(document: Document, project: Project?): Editor {
    val editor = EditorImpl(document, project, ClientId.current)
    editors.add(editor)
    listeners.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    return editor
  }

  override fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    listeners.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    Disposer.dispose((editor as EditorImpl).disposable)
  }

  override val allEditors: Array<Editor> get() = editors.toTypedArray()

  override fun getEditors(document: Document, project: Project?): Array<Editor> =
    editors.filter { it.document == document && (project == null || it.project == null || it.project == project) }.toTypedArray()

  override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  companion object {
    val instance: EditorFactoryImpl = EditorFactoryImpl()
  }
}
