// Stand-in for the IDE's window manager API (com.intellij.openapi.wm): tool windows, their manager and
// registration, tool window balloons, and the IDE frame.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.ui.content.ContentManager
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.event.HyperlinkListener

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField
    val TOP: ToolWindowAnchor = ToolWindowAnchor("top")
    @JvmField
    val LEFT: ToolWindowAnchor = ToolWindowAnchor("left")
    @JvmField
    val BOTTOM: ToolWindowAnchor = ToolWindowAnchor("bottom")
    @JvmField
    val RIGHT: ToolWindowAnchor = ToolWindowAnchor("right")
  }
}

interface ToolWindow {
  val id: String
  val project: Project
  val anchor: ToolWindowAnchor
  val isVisible: Boolean
  val isActive: Boolean
  var isAvailable: Boolean
  var title: String?
  var stripeTitle: String
  val icon: Icon?
  val component: JComponent
  val isDisposed: Boolean

  val contentManager: ContentManager
  val contentManagerIfCreated: ContentManager?

  fun show(runnable: Runnable? = null)
  fun hide(runnable: Runnable? = null)
  fun activate(runnable: Runnable?)
  fun remove()
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun init(toolWindow: ToolWindow) {}

  fun shouldBeAvailable(project: Project): Boolean = true
}

data class RegisterToolWindowTask(
  val id: String,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
  val component: JComponent? = null,
  val sideTool: Boolean = false,
  val canCloseContent: Boolean = true,
  val canWorkInDumbMode: Boolean = true,
  val shouldBeAvailable: Boolean = true,
  val contentFactory: ToolWindowFactory? = null,
  val icon: Icon? = null,
  val stripeTitle: Supplier<String>? = null,
)

data class ToolWindowBalloonShowOptions @JvmOverloads constructor(
  val toolWindowId: String,
  val type: MessageType,
  val htmlBody: String,
  val icon: Icon? = null,
  val listener: HyperlinkListener? = null,
)

abstract class ToolWindowManager {
  abstract val toolWindowIds: Array<String>

  abstract val activeToolWindowId: String?

  abstract fun getToolWindow(id: String?): ToolWindow?

  abstract fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow

  abstract fun notifyByBalloon(options: ToolWindowBalloonShowOptions)

  fun notifyByBalloon(toolWindowId: String, type: MessageType, htmlBody: String) =
    notifyByBalloon(ToolWindowBalloonShowOptions(toolWindowId, type, htmlBody))

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

interface IdeFrame {
  val project: Project?
  val component: JComponent
}
