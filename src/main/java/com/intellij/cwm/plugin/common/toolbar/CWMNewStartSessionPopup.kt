package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Container
import java.awt.Point
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList

/**
 * A popup listing the session's actions; the visible ones are listed with the texts their update gives. A chosen
 * action is performed with [KEY] in its data context, so it can place a popup of its own next to its row.
 */
class CWMNewStartSessionPopup(
  val project: Project,
  title: String?,
  actions: List<AnAction>,
  private val place: String,
  private val parentContext: DataContext? = null,
) {
  companion object {
    /** The popup an action was chosen from and the action's row in it. */
    val KEY: DataKey<Pair<CWMNewStartSessionPopup, Int>> = DataKey.create("CWMNewStartSessionPopup")
  }

  private class Item(val action: AnAction, val presentation: Presentation)

  /**
   * Separators are dropped. Each action is updated once here with no row (index -1), so KEY is
   * null during update.
   */
  private val items: List<Item> = actions.filter { it !is Separator }.mapNotNull { action ->
    val event = createEvent(-1)
    // Copied from the template, so update starts from the action's default text and icon.
    event.presentation.copyFrom(action.templatePresentation)
    action.update(event)
    // Invisible actions are dropped. Each row keeps the presentation from this single update and
    // is not refreshed later.
    if (event.presentation.isVisible) Item(action, event.presentation) else null
  }

  private val popup: ListPopup = JBPopupFactory.getInstance().createListPopup(
    project,
    object : BaseListPopupStep<Item>(title, items) {
      override fun getTextFor(value: Item): String = value.presentation.text ?: value.action.toString()

      override fun getIconFor(value: Item): Icon? = value.presentation.icon

      // Disabled rows are listed but can't be chosen.
      override fun isSelectable(value: Item): Boolean = value.presentation.isEnabled

      override fun onChosen(selectedValue: Item?, finalChoice: Boolean): PopupStep<*>? {
        if (selectedValue != null) {
          // The row index found here is the one passed through KEY.
          ActionUtil.performAction(selectedValue.action, createEvent(items.indexOf(selectedValue)))
        }
        // Always a final choice, so choosing a row closes this popup.
        return PopupStep.FINAL_CHOICE
      }
    },
    { renderer -> renderer })

  val component: JComponent
    get() = popup.content

  /** Where a popup for row [index] goes: at the right edge of that row. */
  fun getLocationInList(index: Int): RelativePoint {
    val list = findList(component)
    val bounds = list?.getCellBounds(index, index)
    // For example, a row at x 0, y 40 with width 200 gives the point (200, 40) in list
    // coordinates. Without a list or row, the popup's top-right corner is used.
    return if (list != null && bounds != null) RelativePoint(list, Point(bounds.x + bounds.width, bounds.y))
    else RelativePoint(component, Point(component.width, 0))
  }

  fun show(point: RelativePoint) = popup.show(point)

  /** Shows the popup below [anchor], or in the middle of the focused window without one. */
  fun showBelow(anchor: Component?) {
    if (anchor is JComponent) popup.show(RelativePoint.getSouthOf(anchor)) else popup.showInFocusCenter()
  }

  private fun createEvent(index: Int): AnActionEvent {
    // KEY is null for index -1. Keys not set here are looked up in parentContext.
    val context = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .add(KEY, if (index >= 0) this to index else null)
      .setParent(parentContext)
      .build()
    return AnActionEvent.createFromDataContext(place, null, context)
  }

  private fun findList(component: Component): JList<*>? {
    // The search is depth-first, and the first JList found is used.
    if (component is JList<*>) return component
    if (component is Container) {
      for (child in component.components) {
        findList(child)?.let { return it }
      }
    }
    return null
  }
}
