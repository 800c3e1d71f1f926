// Stand-in for the IDE's tool window implementation (com.intellij.openapi.wm.impl): headless tool windows with
// content created on first show.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JPanel

abstract class InternalDecorator : JPanel(BorderLayout()) {
  abstract val toolWindow: ToolWindow
}

class ToolWindowImpl(private val manager: ToolWindowManager, private val task: RegisterToolWindowTask) : ToolWindowEx {
  override val id: String get() = task.id
  override val decorator: InternalDecoratorImpl = InternalDecoratorImpl(this)

  override var isVisible: Boolean = false
    internal set

  override var contentManagerIfCreated: ContentManager? = null
    private set

  override val contentManager: ContentManager
    get() = contentManagerIfCreated ?: ContentManager().also { created ->
      contentManagerIfCreated = created
      decorator.add(created.component, BorderLayout.CENTER)
      task.contentFactory?.createToolWindowContent(manager.project, this)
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
    show()
    if (manager.activeToolWindowId != id) {
      manager.activeToolWindowId = id
      manager.publisher.stateChanged(manager)
    }
    runnable?.run()
  }

  override fun remove() = manager.unregisterToolWindow(this)
}
