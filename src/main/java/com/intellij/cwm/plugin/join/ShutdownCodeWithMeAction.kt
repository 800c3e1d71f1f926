/*
 * Menu action that ends an active sharing session. It is shown only when the project has a join
 * link or the application has any guest session. Running it terminates the project's join link
 * with a manual-termination reason. The companion function lets other code trigger the same
 * termination without an action event.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.util.application

class ShutdownCodeWithMeAction : AnAction(), DumbAware {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Guest sessions are counted application-wide, so the action can appear in a project that has
    // no join link of its own.
    e.presentation.isEnabledAndVisible =
      project != null && (
        BackendJoinLinkManager.getInstance(project).existingJoinLink != null
          ||
        application.sessions(ClientKind.GUEST).isNotEmpty()
      )
  }
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    terminateSession(project)
  }

  companion object {
    /**
     * Terminates the active session:
     * - If join link was created, it invalidates the current join link.
     */
    fun terminateSession(project: Project) {
      BackendJoinLinkManager.getInstance(project).terminateExistingJoinLink(
        CodeWithMeSessionTerminationReasonsData(
          SessionEndedReason.ManualTermination,
          null
        )
      )
    }
  }
}
