/*
 * Toolbar action that toggles voice chat for the project: it flips the manager's enabled flag and
 * logs the new value to usage statistics. Its update hides it unless the classic UI is in use and
 * a join link with a telephony URL exists, and it swaps the icon and text to match the current
 * state.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.intellij.ui.ExperimentalUI

class EnableVoiceCallAction : AnAction(), DumbAware {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is no manager, so nothing is toggled or logged.
    val project = e.project ?: return
    val manager = BackendTelephonyManager.getInstance(project)
    // For example, true becomes false; the manager's own subscription then stores the choice as
    // the project default.
    val newValue = !manager.isTelephonyEnabled.value
    manager.isTelephonyEnabled.set(newValue)
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onTelephonyEnabledFromAction(e.project, newValue)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread, where it reads only manager and join-link state.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null || ExperimentalUI.isNewUI()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val joinLinkManager = BackendJoinLinkManager.getInstance(project)
    // The action is hidden both with no join link and, below, with a link that lacks a telephony
    // URL.
    if (joinLinkManager.existingJoinLink == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val url = joinLinkManager.joinLinkData?.telephonyUrl
    if (url == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isEnabledAndVisible = true
    val manager = BackendTelephonyManager.getInstance(project)
    // When calls are enabled it offers "disable", and otherwise "enable".
    if (manager.isTelephonyEnabled.value) {
      e.presentation.icon = AllIcons.CodeWithMe.CwmDisableCall
      e.presentation.text = CodeWithMeBackendBundle.message("action.DisableVoiceCallAction.disable.text")
    }
    else {
      e.presentation.icon = AllIcons.CodeWithMe.CwmEnableCall
      e.presentation.text = CodeWithMeBackendBundle.message("action.DisableVoiceCallAction.enable.text")
    }
  }
}
