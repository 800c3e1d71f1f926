package com.intellij.cwm.plugin.common.tabection

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content

/**
 * Gives a tool window tab one action per other user who has that tab open: choosing it follows the user.
 */
abstract class CWMContentTabActionProvider {
  /** The clients that have [content] of tool window [toolWindowId] open. */
  abstract fun getUsersFor(project: Project, toolWindowId: String, content: Content): List<ClientId>

  fun getTabActions(project: Project, toolWindowId: String, content: Content): List<AnAction> {
    val userManager = UserManager.getInstance(project)
    // The local client is left out. Clients that UserManager doesn't know are dropped.
    return getUsersFor(project, toolWindowId, content)
      .filter { it != ClientId.localId }
      .mapNotNull { userManager.users[it] }
      .map { user ->
        object : AnAction(CodeWithMeCommonBundle.message("action.tab.user.follow", user.name)), DumbAware {
          // The action follows the user captured when the tab's action list was built.
          override fun actionPerformed(e: AnActionEvent) = userManager.startFollowing(user)
        }
      }
  }
}
