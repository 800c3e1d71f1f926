/*
 * Controls when the Code With Me permissions action is shown, and opens the permissions dialog for
 * the current project. `update` hides the action when the feature is unavailable, or when it is in
 * the Go To Action list while the new start-session popup is enabled. Otherwise it shows the
 * action only if this project has a join link or no open project has one. `actionPerformed` opens
 * `PermissionsDialog` for the event's project.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI

internal class ShowPermissionsAction : DumbAwareAction() {
  /**
   * `update` reads services and the open-project list, so it runs on a background thread instead
   * of the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!CodeWithMeAvailabilityService.isAvailable()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    if (CWMPopupHandler.showNewStartSessionPopup && e.place == "GoToAction") {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    val project = e.project

    if (e.isFromContextMenu) {
      e.presentation.text = CodeWithMeBackendBundle.message("action.permissions.popup.text")
    }

    // Visible when this project has a join link, or when no open project has one. If another
    // project is being shared and this one is not, the action is hidden.
    e.presentation.setEnabledAndVisible(
      project != null &&
      (BackendJoinLinkManager.getInstance(project).existingJoinLink != null
       || ProjectManager.getInstance().openProjects.none { BackendJoinLinkManager.getInstance(it).existingJoinLink != null })
    )
    // In the new UI the action is shown without an icon; in the classic UI it keeps its template
    // icon.
    e.presentation.icon = if (ExperimentalUI.isNewUI()) null else templatePresentation.icon
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing when the event has no project.
    PermissionsDialog(e.project ?: return, false).show()
  }
}
