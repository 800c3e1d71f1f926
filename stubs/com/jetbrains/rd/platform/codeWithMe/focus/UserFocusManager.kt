// Stand-in for the remote-development platform's focus tracking of the host's own user (com.jetbrains.rd.platform.codeWithMe.focus).
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.util.reactive.Property

internal fun RdToolWindowFocusLocation.describe() = "tool window $toolWindowId${contentTabName?.let { " tab $it" } ?: ""}"

@Service(Service.Level.PROJECT)
class UserFocusManager(private val project: Project) {
  val currentFocus = Property(focusOf(ToolWindowManager.getInstance(project)))

  init {
    project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun stateChanged(toolWindowManager: ToolWindowManager) = currentFocus.set(focusOf(toolWindowManager))
    })
  }

  private fun focusOf(toolWindowManager: ToolWindowManager): RdFocusLocation? {
    val id = toolWindowManager.activeToolWindowId ?: return null
    val tab = toolWindowManager.getToolWindow(id)?.contentManagerIfCreated?.selectedContent?.displayName
    return RdToolWindowFocusLocation(id, tab, listOfNotNull(id, tab))
  }

  fun highlightFocus(focus: RdToolWindowFocusLocation) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(focus.toolWindowId)
      ?: return HeadlessUi.record("focus", "no tool window ${focus.toolWindowId} to jump to")
    focus.contentTabName?.let { tab -> toolWindow.contentManager.run { findContent(tab)?.let { setSelectedContent(it) } } }
    toolWindow.activate(null)
    HeadlessUi.record("focus", "host jumps to ${focus.describe()}")
  }

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
