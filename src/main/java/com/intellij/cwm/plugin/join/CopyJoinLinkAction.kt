/*
 * Copies the project's existing join link to the clipboard as plain text and then shows a
 * confirmation notification. The action is shown only when a project is open and a link exists,
 * and its update runs on a background thread.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.ui.TextTransferable

internal class CopyJoinLinkAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Both conditions are needed: with no project there is no manager to ask, and without a link
    // there is nothing to copy.
    e.presentation.isEnabledAndVisible = project != null && BackendJoinLinkManager.getInstance(project).existingJoinLink != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    copyLink(project)
    UserNotifications.showGreenNotification(
      e.project ?: return,
      CWMHostNotifications.DisplayId.COPY_JOIN_LINK_COPIED.value,
      CodeWithMeBackendBundle.message("notification.join.link.copied")
    )
  }

  companion object {
    fun copyLink(project: Project) {
      // Reads the link at call time, so a link terminated after update ran gives a null text here.
      CopyPasteManager.getInstance().setContents(TextTransferable(BackendJoinLinkManager.getInstance(project).existingJoinLink?.toString()))
    }
  }
}
