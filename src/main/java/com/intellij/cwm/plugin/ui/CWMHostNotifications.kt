/*
 * Shows the host's license and session dialogs and notifications under the CodeWithMeHost group.
 * The session-ended and license-expired dialogs share one layout. OK opens the purchase link.
 * Cancel runs GetJoinLinkAction when that action is registered and is labelled to start a new
 * session; otherwise it just closes under an OK label. The sessions-limit dialog is modal and
 * reports whether the user chose Retry. The time-is-up dialog and the minutes-left notification
 * both offer the purchase link. DisplayId lists the notification display identifiers.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.CommonBundle
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.BaseCwmNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.ui.CWMDefaultDialog
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.TimeUnit

object CWMHostNotifications : BaseCwmNotifications("CodeWithMeHost") {
  /**
   * Uses the same body message as showLicenseExpiredDialog; only the title and header differ.
   */
  fun showSessionEndedDialog(project: Project) {
    // This is null when no action is registered under that ID. In that case Cancel only closes the
    // dialog and the button is labelled OK.
    val action = ActionManager.getInstance().getAction("GetJoinLinkAction")
    CWMDefaultDialog
      .createBuilder(project, CodeWithMeBackendBundle.message("message.session.ended.title"), CodeWithMeBackendBundle.message("license.expired.during.session.message"))
      .withHeader(CodeWithMeBackendBundle.message("message.session.ended.title"))
      .withCancel({
                    action?.let { perform(it, project) }
                  }, if (action != null) {
                    CodeWithMeBackendBundle.message("license.start.session")
                  } else {
                    CommonBundle.message("button.ok")
                  })
      .withOk({ BrowserUtil.browse(CodeWithMeCommonBundle.message("license.buy.link")) }, okText = CodeWithMeBackendBundle.message("license.upgrade"))
      .build()
      .show()
  }

  /**
   * Same layout as showSessionEndedDialog, but with the license-expired title and header.
   */
  fun showLicenseExpiredDialog(project: Project) {
    val action = ActionManager.getInstance().getAction("GetJoinLinkAction")
    CWMDefaultDialog
      .createBuilder(project, CodeWithMeBackendBundle.message("license.expired.title"),CodeWithMeBackendBundle.message("license.expired.during.session.message"))
      .withHeader(CodeWithMeBackendBundle.message("license.expired.during.session.header"))
      .withCancel({ action?.let { perform(it, project) } },
                  if (action != null) CodeWithMeBackendBundle.message("license.start.session") else CommonBundle.message("button.ok"))
      .withOk({ BrowserUtil.browse(CodeWithMeCommonBundle.message("license.buy.link")) }, okText = CodeWithMeBackendBundle.message("license.upgrade"))
      .build()
      .show()
  }

  /**
   * Runs the action with a data context that carries only the project, under the place name
   * "unknown" and with no input event.
   */
  private fun perform(action: AnAction, project: Project) {
    val dataContext = SimpleDataContext.getProjectContext(project)
    val event = AnActionEvent.createFromDataContext("unknown", null, dataContext)
    ActionUtil.performAction(action, event)
  }

  /**
   * The result of the sessions-limit dialog. The caller decides what to do with it.
   */
  enum class SessionsLimitDialogResult { RETRY, CLOSE }

  /** @return [SessionsLimitDialogResult.RETRY] if "RETRY" is chosen, [SessionsLimitDialogResult.CLOSE] otherwise */
  @RequiresEdt
  fun showSessionsLimitDialog(project: Project) : SessionsLimitDialogResult {
    // Both buttons have empty actions because the caller acts on the returned result instead.
    val dialog = CWMDefaultDialog
      .createBuilder(project,
                     title = CodeWithMeBackendBundle.message("license.session.limit.title"),
                     message = CodeWithMeBackendBundle.message("license.session.limit.message"))
      .withHeader(CodeWithMeBackendBundle.message("license.session.limit.header"))
      .withCancel(action = {}, cancelText = CodeWithMeCommonBundle.message("license.close"))
      .withOk(action = {}, okText = CodeWithMeCommonBundle.message("license.retry"))
      .build()

    // The dialog must be modal so that showAndGet blocks until it closes, which is why this runs
    // on the EDT.
    dialog.isModal = true
    // This is true only when the OK-labelled Retry button closes the dialog; any other way of
    // closing it gives CLOSE.
    val retryChosen = dialog.showAndGet()
    return if (retryChosen) SessionsLimitDialogResult.RETRY else SessionsLimitDialogResult.CLOSE
  }

  fun showTimeIsUpDialog(project: Project) {
    // Offers only End, which just closes the dialog, or Upgrade, which opens the purchase link.
    CWMDefaultDialog
      .createBuilder(project = project,
                     title = CodeWithMeCommonBundle.message("license.ended.title"),
                     message = CodeWithMeBackendBundle.message("license.time.is.up.message"))
      .withHeader(CodeWithMeCommonBundle.message("license.time.is.up.header"))
      .withCancel(action = {}, cancelText = CodeWithMeCommonBundle.message("license.end"))
      .withOk(action = { BrowserUtil.browse(CodeWithMeCommonBundle.message("license.buy.link")) }, okText = CodeWithMeCommonBundle.message("license.upgrade"))
      .build().show()
  }

  fun showNMinutesLeftNotifications(project: Project) {
    val statusService = CwmConnectionStatusService.getInstance()
    // Remaining free-session time is truncated to whole minutes, so 299,999 ms gives 4. Anything
    // under 60,000 ms gives 0, which takes the plural header. A null value defaults to 1.
    val minutesLeft = statusService.freeSessionRemainingTimeMs.value?.let { TimeUnit.MILLISECONDS.toMinutes(it).toInt() } ?: 1
    // Exactly one minute uses a separate singular header; every other count is passed into the
    // plural form.
    val title = if (minutesLeft == 1) {
      CodeWithMeBackendBundle.message("license.five.minutes.left.1.header")
    } else {
      CodeWithMeBackendBundle.message("license.five.minutes.left.header", minutesLeft)
    }
    // The notification is posted under N_MINUTES_LEFT's ID with the access icon and an upgrade
    // action that opens the purchase link, then shown in the given project.
    createNotification(
      DisplayId.N_MINUTES_LEFT.value,
      title,
      CodeWithMeBackendBundle.message("license.five.minutes.left.message"),
      icon = AllIcons.CodeWithMe.CwmAccess
    ).addAction(object : NotificationAction(CodeWithMeBackendBundle.message("license.upgrade.uncapitalized")) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        BrowserUtil.browse(CodeWithMeCommonBundle.message("license.buy.link"))
      }
    }).notify(project)
  }

  /**
   * Each entry's value is the string passed as the display ID when a notification is created, as
   * N_MINUTES_LEFT is above.
   */
  enum class DisplayId(val value: String) {
    N_MINUTES_LEFT("cwm.host.session.nmins_left"),

    VERSION_MISMATCH_ERROR("cwm.host.connection.version_mismatch_error"),

    USER_JOINED("cwm.host.connection.user_joined"),

    USER_LEFT("cwm.host.connection.user_left"),

    COPY_JOIN_LINK_COPIED("cwm.host.action.copyjoinlink.link_copied"),

    GET_JOIN_LINK_COPIED("cwm.host.action.getjoinlink.link_copied"),

    TERMINAL_SHARED_STATUS("cwm.host.terminal.shared.status"),

    BUILTIN_SERVER_PORT_BIND_ERROR("cwm.host.builtinserver.port_bind_error")
  }
}
