// Stand-in for the IDE's popup implementation (com.intellij.ui.popup): list popups, the popup factory, popup
// markers and the popup content updater.
package com.intellij.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import java.util.Vector
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

interface ClosableByLeftArrow

abstract class PopupUpdateProcessor(protected val project: Project) {
  abstract fun updatePopup(lookupItemObject: Any?)
}

class ListPopupImpl<T>(project: Project?, private val step: ListPopupStep<T>, renderer: ListCellRenderer<in T>?)
  : AbstractPopup(project, JList(Vector(step.getValues())), step.getTitle()), ListPopup {

  @Suppress("UNCHECKED_CAST")
  val list: JList<T> get() = content as JList<T>

  init {
    list.cellRenderer = renderer ?: ListCellRenderer { _, value, _, _, _ -> JLabel(step.getTextFor(value)) }
  }

  override val listStep: ListPopupStep<*> get() = step

  val itemTexts: List<String>
    get() = step.getValues().mapIndexed { index, value ->
      val rendered = list.cellRenderer.getListCellRendererComponent(list, value, index, false, false)
      HeadlessUi.textOf(rendered).ifBlank { step.getTextFor(value) }
    }

  override fun describe(): String {
    val items = itemTexts.mapIndexed { index, text -> "${index + 1}. $text" }.joinToString("; ")
    return (title?.let { "$it: " } ?: "") + items
  }

  override fun afterShow() {
    val values = step.getValues()
    val index = HeadlessUi.popupChooser?.invoke(this, itemTexts)
    if (index == null || index !in values.indices || !step.isSelectable(values[index])) {
      cancel()
      step.canceled()
      return
    }
    choose(values[index])
  }

  private fun choose(value: T) {
    closeOk()
    val next = step.onChosen(value, true)
    if (next is ListPopupStep<*>) {
      @Suppress("UNCHECKED_CAST")
      ListPopupImpl(project, next as ListPopupStep<Any?>, null).showInFocusCenter()
    }
    step.getFinalRunnable()?.run()
  }
}

class PopupFactoryImpl : JBPopupFactory() {
  override fun <T> createListPopup(
    project: Project?,
    step: ListPopupStep<T>,
    cellRendererProducer: (ListCellRenderer<T>) -> ListCellRenderer<in T>,
  ): ListPopup = ListPopupImpl(project, step, cellRendererProducer(ListCellRenderer { _, value, _, _, _ -> JLabel(step.getTextFor(value)) }))

  @Suppress("UNCHECKED_CAST")
  override fun createListPopup(step: ListPopupStep<*>): ListPopup = ListPopupImpl(null, step as ListPopupStep<Any?>, null)

  companion object {
    val instance: PopupFactoryImpl = PopupFactoryImpl()
  }
}
