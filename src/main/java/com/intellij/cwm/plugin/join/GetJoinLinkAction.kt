/*
 * Menu action that starts sharing the current project. Update hides it when Code With Me is
 * unavailable or there is no project. Otherwise it decides visibility from this project's join
 * link and enablement from every open project's link. When run, it either forwards to the
 * start-session popup action or asks the project's join-link manager for a link and shows a
 * "copied" notification. Subclasses change only the menu text and whether the link is for
 * debugging.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.ProjectManager

open class GetJoinLinkAction : AnAction(), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Applied only when the action is invoked from a context menu; elsewhere the presentation keeps
   * its default text.
   */
  protected open val actionText = CodeWithMeBackendBundle.message("action.CWMHostOpenSettingsAction.popup.text")

  protected open val isDebugLink = false

  override fun update(e: AnActionEvent) {
    if (!CodeWithMeAvailabilityService.isAvailable()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val currentProject = e.project ?: run {
      e.presentation.isEnabledAndVisible = false
      return
    }

    if (e.isFromContextMenu) {
      e.presentation.text = actionText
    }
    //hide 'get join link' if 'this project' already has a join link
    val visible = BackendJoinLinkManager.getInstance(currentProject).existingJoinLink == null
    //disable 'get join link' if ANY project already has a join link
    val enabled = ProjectManager.getInstance().openProjects.none {
      BackendJoinLinkManager.getInstance(it).existingJoinLink != null
    }

    // Set separately on purpose: with a link in another project the action shows but is disabled,
    // and with a link in this project it is hidden.
    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // When the popup flag is set, the event is handed to the popup action and isDebugLink plays no
    // part.
    if (CWMPopupHandler.showNewStartSessionPopup) {
      ActionManager.getInstance().getAction("CWMHostShowPopupAction").actionPerformed(e)
    } else {
      // The lambda shows the "link copied" notification; when it runs is decided by
      // createJoinLink.
      BackendJoinLinkManager.getInstance(project).createJoinLink(isDebugLink) {
        UserNotifications.showGreenNotification(
          project,
          CWMHostNotifications.DisplayId.GET_JOIN_LINK_COPIED.value,
          CodeWithMeBackendBundle.message("notification.join.link.copied")
        )
      }
    }
  }
}
