// Stand-in for the IDE's action system (com.intellij.openapi.actionSystem): actions, events, data keys and
// contexts, groups and separators.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction {
  val templatePresentation: Presentation = Presentation()

  constructor()

  constructor(text: String?) {
    templatePresentation.text = text
  }

  constructor(text: String?, description: String?, icon: Icon?) {
    templatePresentation.text = text
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  constructor(dynamicText: () -> String) {
    templatePresentation.setText(Supplier { dynamicText() })
  }

  constructor(dynamicText: () -> String, icon: Icon?) {
    templatePresentation.setText(Supplier { dynamicText() })
    templatePresentation.icon = icon
  }

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}

abstract class ActionGroup : AnAction {
  constructor() : super()
  constructor(text: String?) : super(text)

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup {
  private val children = CopyOnWriteArrayList<AnAction>()

  constructor() : super()
  constructor(vararg actions: AnAction) : super() {
    children.addAll(actions)
  }

  fun add(action: AnAction) {
    children.add(action)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    throw UnsupportedOperationException("A separator cannot be performed")
  }

  override fun toString(): String = "Separator" + (text?.let { "($it)" } ?: "")
}

class DataKey<T : Any> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  override fun toString(): String = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Any> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(name) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T : Any> getData(key: DataKey<T>): T? = key.getData(this)
}

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

object CommonDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = DataKey.create("project")
}

object PlatformDataKeys {
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

open class AnActionEvent @JvmOverloads constructor(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val inputEvent: InputEvent? = null,
  val isFromContextMenu: Boolean = false,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}
