package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * Where one caret of a user stands in a document, and whose it is.
 */
class RemoteCaretModel(
  val data: RemoteCaretData,
  val offset: Int,
  val selectionStart: Int,
  val selectionEnd: Int,
) {
  /**
   * An empty range counts as no selection even when the data reports one. For example, start 10
   * and end 10 gives false.
   */
  val hasSelection: Boolean get() = data.hasSelection && selectionStart != selectionEnd

  override fun toString(): String =
    "RemoteCaretModel(user=${data.user.name}, offset=$offset, selection=$selectionStart..$selectionEnd)"
}

/** The caret's position now, described by [data]. */
fun Caret.createRemoteCaretModel(data: RemoteCaretData): RemoteCaretModel =
  RemoteCaretModel(data, offset, selectionStart, selectionEnd)

/**
 * The editor's carets turned into [transform]'s values; the list is made again whenever a caret is added, removed or
 * moved, or a selection changes, until [parentDisposable] is disposed.
 */
fun <T> Editor.createViewableCarets(parentDisposable: Disposable, transform: (Caret) -> T): IPropertyView<List<T>> {
  val editor = this
  // The property starts with the current carets, so a reader gets the right list before any event.
  val carets = Property(editor.caretModel.allCarets.map(transform))
  // Every event rebuilds the whole list, so transform runs once per caret each time.
  val update = { carets.set(editor.caretModel.allCarets.map(transform)) }
  // The listeners go away with parentDisposable. The property then keeps its last value.
  editor.caretModel.addCaretListener(object : CaretListener {
    override fun caretPositionChanged(event: CaretEvent) = update()
    override fun caretAdded(event: CaretEvent) = update()
    override fun caretRemoved(event: CaretEvent) = update()
  }, parentDisposable)
  editor.selectionModel.addSelectionListener(object : SelectionListener {
    override fun selectionChanged(e: SelectionEvent) = update()
  }, parentDisposable)
  return carets
}
