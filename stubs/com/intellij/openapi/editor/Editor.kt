// Stand-in for the IDE's editor API (com.intellij.openapi.editor): documents, editors, carets, selections and
// the editor factory. Visual positions equal logical ones (no folding, no soft wraps).
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.impl.EditorFactoryImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import java.util.stream.Stream
import javax.swing.JComponent

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  val modificationStamp: Long

  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int

  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)

  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: DocumentListener)
}

data class LogicalPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansRight: Boolean = false)

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val markupModel: MarkupModel
  val component: JComponent
  val contentComponent: JComponent
  val isDisposed: Boolean

  fun offsetToLogicalPosition(offset: Int): LogicalPosition
  fun offsetToVisualPosition(offset: Int): VisualPosition
  fun logicalPositionToOffset(pos: LogicalPosition): Int
  fun logicalToVisualPosition(pos: LogicalPosition): VisualPosition
  fun visualToLogicalPosition(pos: VisualPosition): LogicalPosition
}

interface Caret : UserDataHolder {
  val editor: Editor
  val caretModel: CaretModel
  val isValid: Boolean
  val offset: Int
  val logicalPosition: LogicalPosition
  val visualPosition: VisualPosition
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?

  fun hasSelection(): Boolean
  fun moveToOffset(offset: Int)
  fun moveToLogicalPosition(pos: LogicalPosition)
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
}

interface CaretModel {
  val primaryCaret: Caret
  val currentCaret: Caret
  val allCarets: List<Caret>
  val caretCount: Int
  val offset: Int
  val logicalPosition: LogicalPosition
  val visualPosition: VisualPosition

  fun moveToOffset(offset: Int)
  fun addCaret(pos: LogicalPosition, makePrimary: Boolean = true): Caret?
  fun removeCaret(caret: Caret): Boolean
  fun removeSecondaryCarets()

  fun addCaretListener(listener: CaretListener)
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
  fun removeCaretListener(listener: CaretListener)
}

interface SelectionModel {
  val editor: Editor
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?

  fun hasSelection(): Boolean
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()

  fun addSelectionListener(listener: SelectionListener)
  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable)
  fun removeSelectionListener(listener: SelectionListener)
}

abstract class EditorFactory {
  abstract fun createDocument(text: CharSequence): Document

  abstract fun createEditor(document: Document, project: Project?): Editor

  abstract fun releaseEditor(editor: Editor)

  abstract val allEditors: Array<Editor>

  abstract fun getEditors(document: Document, project: Project?): Array<Editor>

  fun getEditors(document: Document): Array<Editor> = getEditors(document, null)

  fun editors(document: Document, project: Project?): Stream<Editor> = Stream.of(*getEditors(document, project))

  fun editors(document: Document): Stream<Editor> = editors(document, null)

  abstract fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable)

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = EditorFactoryImpl.instance
  }
}
