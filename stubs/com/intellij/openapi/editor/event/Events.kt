// Stand-in for the IDE's editor events (com.intellij.openapi.editor.event): caret, selection, document and
// editor factory listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import java.util.EventListener

class CaretEvent(val caret: Caret, val oldPosition: LogicalPosition, val newPosition: LogicalPosition) {
  val editor: Editor get() = caret.editor
}

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
  fun caretAdded(event: CaretEvent) {}
  fun caretRemoved(event: CaretEvent) {}
}

class SelectionEvent(
  val editor: Editor,
  val caret: Caret,
  val oldSelectionStart: Int,
  val oldSelectionEnd: Int,
  val newSelectionStart: Int,
  val newSelectionEnd: Int,
)

fun interface SelectionListener : EventListener {
  fun selectionChanged(e: SelectionEvent)
}

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)

interface EditorFactoryListener : EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}
