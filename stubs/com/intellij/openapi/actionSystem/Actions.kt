// Stand-in for the IDE's action system (com.intellij.openapi.actionSystem): actions, events, data keys and
// contexts, groups and separators.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.event.InputEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation().also { it.text = text }

  constructor(dynamicText: () -> String, icon: Icon? = null) : this() {
    templatePresentation.setText(Supplier { dynamicText() })
    templatePresentation.icon = icon
  }

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup() {
  private val children = CopyOnWriteArrayList<AnAction>()

  fun add(action: AnAction) {
    children.add(action)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

class DataKey<T : Any> private constructor(val name: String) {
  companion object {
    /**
     * Makes a new key on each call, while the platform gives one shared key per name; lookups here
     * go by name, so two keys with the same name still find the same value.
     */
    fun <T : Any> create(name: String): DataKey<T> = DataKey(name)
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

object CommonDataKeys {
  val PROJECT: DataKey<Project> = DataKey.create("project")
}

object PlatformDataKeys {
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val inputEvent: InputEvent? = null,
  val isFromContextMenu: Boolean = false,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}
