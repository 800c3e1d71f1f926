// Stand-in for the IDE's tool window implementation (com.intellij.openapi.wm.impl): headless tool windows with
// content created on first show, and the project's tool window manager publishing its events.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowBalloonShowOptions
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.BalloonImpl
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerImpl
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

abstract class InternalDecorator : JPanel(BorderLayout()) {
  abstract val toolWindow: ToolWindow
}

class ToolWindowImpl(private val manager: ToolWindowManagerImpl, private val task: RegisterToolWindowTask) : ToolWindowEx {
  override val id: String = task.id
  override val project: Project get() = manager.project
  override val anchor: ToolWindowAnchor = task.anchor
  override var isAvailable: Boolean = task.shouldBeAvailable
  override var title: String? = null
  override var stripeTitle: String = task.stripeTitle?.get() ?: task.id
  override val icon: Icon? = task.icon
  override val decorator: InternalDecoratorImpl = InternalDecoratorImpl(this)
  override val component: JComponent get() = decorator

  override var isVisible: Boolean = false
    private set
  override val isActive: Boolean get() = isVisible && manager.activeToolWindowId == id
  override var isDisposed: Boolean = false
    private set

  private var contents: ContentManagerImpl? = null

  override val contentManagerIfCreated: ContentManager? get() = contents

  override val contentManager: ContentManager
    get() = contents ?: ContentManagerImpl(task.canCloseContent).also { created ->
      contents = created
      decorator.setContent(created.component)
      task.component?.let { created.addContent(ContentFactory.getInstance().createContent(it, null, false)) }
      task.contentFactory?.createToolWindowContent(project, this)
    }

  override fun show(runnable: Runnable?) {
    if (!isVisible) {
      contentManager
      isVisible = true
      HeadlessUi.record("tool window", "$id shown", this)
      manager.publisher.toolWindowShown(this)
      manager.publisher.stateChanged(manager)
    }
    runnable?.run()
  }

  override fun hide(runnable: Runnable?) {
    if (isVisible) {
      isVisible = false
      if (manager.activeToolWindowId == id) manager.activeToolWindowId = null
      HeadlessUi.record("tool window", "$id hidden", this)
      manager.publisher.stateChanged(manager)
    }
    runnable?.run()
  }

  override fun activate(runnable: Runnable?) {
    show(null)
    if (manager.activeToolWindowId != id) {
      manager.activeToolWindowId = id
      manager.publisher.stateChanged(manager)
    }
    runnable?.run()
  }

  override fun remove() = manager.unregisterToolWindow(id)

  internal fun markRemoved() {
    isVisible = false
    isDisposed = true
    contents?.removeAllContents()
  }

  override fun toString(): String = "ToolWindow($id)"
}

class ToolWindowManagerImpl(val project: Project) : ToolWindowManager(), Disposable {
  private val windows = LinkedHashMap<String, ToolWindowImpl>()

  override var activeToolWindowId: String? = null
    internal set

  internal val publisher: ToolWindowManagerListener
    get() = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)

  override val toolWindowIds: Array<String> get() = synchronized(windows) { windows.keys.toTypedArray() }

  override fun getToolWindow(id: String?): ToolWindow? = synchronized(windows) { windows[id] }

  override fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    val window = synchronized(windows) {
      require(task.id !in windows) { "Tool window with id \"${task.id}\" is already registered" }
      ToolWindowImpl(this, task).also { windows[task.id] = it }
    }
    task.contentFactory?.init(window)
    publisher.toolWindowsRegistered(listOf(task.id), this)
    publisher.stateChanged(this)
    return window
  }

  fun unregisterToolWindow(id: String) {
    val window = synchronized(windows) { windows.remove(id) } ?: return
    if (activeToolWindowId == id) activeToolWindowId = null
    window.markRemoved()
    publisher.toolWindowUnregistered(id, window)
    publisher.stateChanged(this)
  }

  override fun notifyByBalloon(options: ToolWindowBalloonShowOptions) {
    BalloonImpl(null, options.htmlBody, options.type, options.toolWindowId).show()
  }

  override fun dispose() {
    synchronized(windows) { windows.clear() }
  }
}
