// Stand-in for the IDE's popup implementation (com.intellij.ui.popup): list popups, popup markers and the popup
// content updater.
package com.intellij.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import java.util.Vector
import javax.swing.JList
import javax.swing.ListCellRenderer

interface ClosableByLeftArrow

abstract class PopupUpdateProcessor(protected val project: Project) {
  abstract fun updatePopup(lookupItemObject: Any?)
}

class ListPopupImpl<T>(project: Project?, private val step: BaseListPopupStep<T>, renderer: ListCellRenderer<in T>)
  : AbstractPopup(project, PopupList(step.values).apply { cellRenderer = renderer }, step.title), ListPopup {
  init {
    (content as PopupList<*>).popup = this
  }

  @Suppress("UNCHECKED_CAST")
  val list: JList<T> get() = content as JList<T>

  val itemTexts: List<String>
    get() = step.values.mapIndexed { index, value ->
      val rendered = list.cellRenderer.getListCellRendererComponent(list, value, index, false, false)
      HeadlessUi.textOf(rendered).ifBlank { step.getTextFor(value) }
    }

  override fun describe(): String =
    (title?.let { "$it: " } ?: "") + itemTexts.mapIndexed { index, text ->
      "${index + 1}. $text" + if (step.isSelectable(step.values[index])) "" else " (disabled)"
    }.joinToString("; ")

  override fun afterShow() {
    // With no chooser set the popup stays open until choose() or cancel().
    val chooser = HeadlessUi.popupChooser ?: return
    choose(chooser(this, itemTexts))
  }

  fun choose(index: Int?) {
    val value = index?.let { step.values.getOrNull(it) }
    if (value == null || !step.isSelectable(value)) return cancel()
    // As in the IDE, the choice is handled while the popup still shows; it closes afterwards.
    step.onChosen(value, true)
    close(true)
  }
}

/** A popup's list: headless, it counts as on screen while its popup is visible. */
private class PopupList<T>(values: List<T>) : JList<T>(Vector(values)) {
  var popup: JBPopup? = null

  override fun isShowing(): Boolean = popup?.isVisible == true
}
