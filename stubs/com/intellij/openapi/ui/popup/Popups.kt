// Stand-in for the IDE's popup API (com.intellij.openapi.ui.popup): popups and the popup factory. Headless, a
// shown list popup takes its choice from HeadlessUi.popupChooser.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.Component
import javax.swing.JComponent
import javax.swing.ListCellRenderer

interface JBPopup : Disposable {
  val content: JComponent
  val isVisible: Boolean
  val isDisposed: Boolean

  fun show(point: RelativePoint)
  fun showInFocusCenter()
  fun showUnderneathOf(component: Component)
  fun showInBestPositionFor(editor: Editor)

  fun cancel()
}

interface ListPopup : JBPopup {
  val listStep: ListPopupStep<*>
}

abstract class JBPopupFactory {
  abstract fun <T> createListPopup(
    project: Project?,
    step: ListPopupStep<T>,
    cellRendererProducer: (ListCellRenderer<T>) -> ListCellRenderer<in T>,
  ): ListPopup

  abstract fun createListPopup(step: ListPopupStep<*>): ListPopup

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = PopupFactoryImpl.instance
  }
}
