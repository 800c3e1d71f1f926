// Stand-in for the IDE's action-system internals (com.intellij.openapi.actionSystem.ex): the action registry
// implementation, performing actions, custom-component actions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

object ActionManagerEx : ActionManager() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  @Volatile
  var lastPreformedActionId: String? = null

  override fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
}

object ActionUtil {
  val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")

  /**
   * No before or after action listener events are fired here, unlike the platform, which announces
   * them around actionPerformed.
   */
  fun performAction(action: AnAction, event: AnActionEvent): Boolean {
    event.presentation.copyFrom(action.templatePresentation)
    action.update(event)
    if (!event.presentation.isEnabled) return false
    ActionManagerEx.getId(action)?.let { ActionManagerEx.lastPreformedActionId = it }
    action.actionPerformed(event)
    return true
  }
}

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
