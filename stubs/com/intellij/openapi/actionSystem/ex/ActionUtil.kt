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

open class ActionManagerEx : ActionManager() {
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val ids = ConcurrentHashMap<AnAction, String>()

  @Volatile
  var lastPreformedActionId: String? = null

  override fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun getId(action: AnAction): String? = ids[action]

  override fun registerAction(actionId: String, action: AnAction) {
    check(actions.putIfAbsent(actionId, action) == null) { "Action $actionId is already registered" }
    ids[action] = actionId
  }

  override fun getActionIds(): List<String> = actions.keys.sorted()

  companion object {
    private val instance = ActionManagerEx()

    @JvmStatic
    fun getInstanceEx(): ActionManagerEx = instance
  }
}

object ActionUtil {
  @JvmField
  val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")

  @JvmStatic
  fun performAction(action: AnAction, event: AnActionEvent): Boolean {
    event.presentation.copyFrom(action.templatePresentation)
    action.update(event)
    if (!event.presentation.isEnabled) return false
    val manager = ActionManagerEx.getInstanceEx()
    manager.getId(action)?.let { manager.lastPreformedActionId = it }
    action.actionPerformed(event)
    return true
  }
}

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
