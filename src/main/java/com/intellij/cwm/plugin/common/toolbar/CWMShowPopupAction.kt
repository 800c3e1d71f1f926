package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.project.DumbAware
import javax.swing.JComponent

/**
 * The toolbar action that opens the session popup; subclasses give its text and what the popup shows.
 */
abstract class CWMShowPopupAction : AnAction(), CustomComponentAction, DumbAware {
  /**
   * Used as the presentation text both in update and when the toolbar component is made.
   */
  abstract fun getText(): String

  abstract fun getDescription(): String

  /**
   * Updates run on a background thread, so doUpdate overrides must not touch Swing components.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Final so subclasses change the update through doUpdate.
   */
  final override fun update(e: AnActionEvent) = doUpdate(e)

  /** Shown with its text wherever a project is open. */
  open fun doUpdate(e: AnActionEvent) {
    e.presentation.text = getText()
    e.presentation.description = getDescription()
    e.presentation.isEnabledAndVisible = e.project != null
  }

  /**
   * Text and description are set here too, so the component has them before the first update.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    presentation.text = getText()
    presentation.description = getDescription()
    return CWMPopupHandlerOldUI.createCustomComponent(this, presentation, place)
  }
}
