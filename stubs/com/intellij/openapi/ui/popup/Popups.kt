// Stand-in for the IDE's popup API (com.intellij.openapi.ui.popup): popups and the popup factory. Headless, a
// shown list popup takes its choice from HeadlessUi.popupChooser.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ListPopupImpl
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.ListCellRenderer

interface JBPopup {
  val content: JComponent
  val isVisible: Boolean

  fun show(point: RelativePoint)
  fun showInFocusCenter()
  fun cancel()
}

interface ListPopup : JBPopup

class JBPopupFactory {
  fun <T> createListPopup(
    project: Project?,
    step: BaseListPopupStep<T>,
    cellRendererProducer: (ListCellRenderer<T>) -> ListCellRenderer<in T>,
  ): ListPopup =
    ListPopupImpl(project, step, cellRendererProducer(ListCellRenderer { _, value, _, _, _ -> JLabel(step.getTextFor(value)) }))

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
