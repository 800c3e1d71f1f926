/*
 * Builds the session tool window as one tab holding a list of user names taken from the project's
 * user map. The list is filled once right away. It is then refilled in full on every change of
 * that map, for as long as the tab's content lives.
 */
package com.intellij.cwm.plugin.common.toolWindow

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The session tool window: the users of the session, the local user first.
 */
class CodeWithMeToolWindowFactory : ToolWindowFactory, DumbAware {
  companion object {
    const val TOOL_WINDOW_ID: String = "CwmSession"

    /** What registers the session tool window; its id is [TOOL_WINDOW_ID]. */
    fun getToolWindowTask(): RegisterToolWindowTask =
      RegisterToolWindowTask(id = TOOL_WINDOW_ID, contentFactory = CodeWithMeToolWindowFactory())
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val userNames = DefaultListModel<String>()
    val panel = JPanel(BorderLayout())
    panel.add(JLabel(CodeWithMeCommonBundle.message("toolwindow.users.label")), BorderLayout.NORTH)
    panel.add(JScrollPane(JList(userNames)), BorderLayout.CENTER)

    val content = ContentFactory.getInstance().createContent(panel, CodeWithMeCommonBundle.message("toolwindow.users.tab"), false)
    toolWindow.contentManager.addContent(content)

    val users = UserManager.getInstance(project).users
    // Tied to the content's lifetime, so refills stop when the tab's content ends.
    users.change.advise(content.createLifetime()) {
      fillUserNames(userNames, project)
    }
    // This first fill covers users who were present before any change arrives.
    fillUserNames(userNames, project)
  }

  private fun fillUserNames(model: DefaultListModel<String>, project: Project) {
    // sortedBy is stable, so the local user moves to the top and the other users keep the map's
    // order.
    val users = UserManager.getInstance(project).users.values.sortedBy { if (it.isMe) 0 else 1 }
    model.clear()
    for (user in users) {
      // The local user's row uses the bundle's "me" text, with the name as its parameter.
      model.addElement(if (user.isMe) CodeWithMeCommonBundle.message("toolwindow.users.me", user.name) else user.name)
    }
  }
}
