// Stand-in for the IDE's editor implementation (com.intellij.openapi.editor.impl): an editor that remembers the
// client it was opened for, with its caret, selection and markup.
package com.intellij.openapi.editor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JPanel

class EditorImpl(override val document: Document, override val project: Project?, val clientId: ClientId) : Editor {
  val disposable: Disposable = Disposer.newDisposable("Editor of ${clientId.value}")

  /**
   * This is an empty JPanel here, not the IDE's painted editor component.
   */
  override val component: JComponent = JPanel()
  override val caretModel: CaretModel = CaretModel(this)
  override val selectionModel: SelectionModel = SelectionModel(this)
  override val markupModel: MarkupModel = MarkupModel()
  override val isDisposed: Boolean get() = Disposer.isDisposed(disposable)
}
