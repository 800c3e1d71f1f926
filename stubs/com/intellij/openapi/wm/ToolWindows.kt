// Stand-in for the IDE's window manager API (com.intellij.openapi.wm): tool windows, their manager (headless,
// publishing its events) and registration, tool window balloons, and the IDE frame.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.ui.BalloonImpl
import com.intellij.ui.content.ContentManager
import java.util.concurrent.CopyOnWriteArrayList

interface ToolWindow {
  val id: String
  val isVisible: Boolean
  val contentManager: ContentManager
  val contentManagerIfCreated: ContentManager?

  fun show(runnable: Runnable? = null)
  fun hide(runnable: Runnable? = null)
  fun activate(runnable: Runnable?)
  fun remove()
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

data class RegisterToolWindowTask(val id: String, val contentFactory: ToolWindowFactory? = null)

data class ToolWindowBalloonShowOptions(val toolWindowId: String, val type: MessageType, val htmlBody: String)

open class ToolWindowManager(val project: Project) {
  private val windows = CopyOnWriteArrayList<ToolWindowImpl>()

  var activeToolWindowId: String? = null
    internal set

  internal val publisher: ToolWindowManagerListener
    get() = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)

  val toolWindowIds: Array<String> get() = windows.map { it.id }.toTypedArray()

  fun getToolWindow(id: String?): ToolWindow? = windows.firstOrNull { it.id == id }

  /**
   * A second window with an already registered id is added anyway, and getToolWindow then finds
   * the first, unlike the IDE's manager, which throws for a duplicate id.
   */
  fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    val window = ToolWindowImpl(this, task)
    windows.add(window)
    publisher.stateChanged(this)
    return window
  }

  internal fun unregisterToolWindow(window: ToolWindowImpl) {
    if (!windows.remove(window)) return
    if (activeToolWindowId == window.id) activeToolWindowId = null
    window.isVisible = false
    window.contentManagerIfCreated?.contents?.forEach { Disposer.dispose(it) }
    publisher.toolWindowUnregistered(window.id, window)
    publisher.stateChanged(this)
  }

  fun notifyByBalloon(options: ToolWindowBalloonShowOptions) =
    BalloonImpl(null, options.htmlBody, options.type, options.toolWindowId).show()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

interface IdeFrame {
  val project: Project?
}
