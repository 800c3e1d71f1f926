// Stand-in for the remote-development platform's focus tracking of the host's own user (com.jetbrains.rd.platform.codeWithMe.focus).
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

@Service(Service.Level.PROJECT)
class UserFocusManager(private val project: Project) {
  val currentFocus: IProperty<RdFocusLocation?> = Property(focusOf(ToolWindowManager.getInstance(project)))

  init {
    project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun stateChanged(toolWindowManager: ToolWindowManager) {
        val focus = focusOf(toolWindowManager)
        if (currentFocus.value != focus) currentFocus.set(focus)
      }
    })
  }

  private fun focusOf(toolWindowManager: ToolWindowManager): RdFocusLocation? {
    val id = toolWindowManager.activeToolWindowId ?: return null
    val tab = toolWindowManager.getToolWindow(id)?.contentManagerIfCreated?.selectedContent?.displayName
    return RdToolWindowFocusLocation(id, tab, listOfNotNull(id, tab))
  }

  fun highlightFocus(focus: RdToolWindowFocusLocation) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(focus.toolWindowId)
    if (toolWindow == null) {
      println("[focus] no tool window ${focus.toolWindowId} to jump to")
      return
    }
    focus.contentTabName?.let { tab ->
      val contentManager = toolWindow.contentManager
      contentManager.findContent(tab)?.let { contentManager.setSelectedContent(it) }
    }
    toolWindow.activate(null)
    println("[focus] host jumps to tool window ${focus.toolWindowId}${focus.contentTabName?.let { " tab $it" } ?: ""}")
  }

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
