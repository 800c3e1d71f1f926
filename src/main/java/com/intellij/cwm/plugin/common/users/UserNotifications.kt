package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.BaseCwmNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

/**
 * Notifications about the users of a session and about following.
 */
object UserNotifications : BaseCwmNotifications("CwmUsers") {
  /**
   * Display ids, each naming one kind of notification.
   */
  private const val FOLLOWING_RETARGETED = "cwm.users.following.retargeted"
  private const val FOLLOWING_REQUESTED = "cwm.users.following.requested"
  private const val FOLLOWING_FORCED = "cwm.users.following.forced"

  /** A short confirmation of something that went well. */
  fun showGreenNotification(project: Project, displayId: String, text: String) {
    // No title: the text alone is shown.
    createNotification(displayId, "", text, NotificationType.INFORMATION).notify(project)
  }

  /** The local user asked to follow [fromName], who follows [toName]; the local user now follows [toName]. */
  fun showFollowingRetargetNotification(project: Project, fromName: String, toName: String) {
    createNotification(FOLLOWING_RETARGETED,
                       CodeWithMeCommonBundle.message("notification.following.retarget.title"),
                       CodeWithMeCommonBundle.message("notification.following.retarget.content", fromName, toName))
      .notifyLocal(project)
  }

  /**
   * [user] asks the local user to follow them. A forced request is followed at once and only reported; otherwise the
   * local user accepts or declines, and [onAccept] runs on accepting.
   */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force) {
      // A forced request is followed before it is reported; the local user gets no choice.
      onAccept()
      createNotification(FOLLOWING_FORCED,
                         CodeWithMeCommonBundle.message("notification.following.forced.title"),
                         CodeWithMeCommonBundle.message("notification.following.forced.content", user.name))
        .notifyLocal(project)
      return
    }
    val notification = createNotification(FOLLOWING_REQUESTED,
                                          CodeWithMeCommonBundle.message("notification.following.request.title"),
                                          CodeWithMeCommonBundle.message("notification.following.request.content", user.name))
    notification.addAction(object : NotificationAction(CodeWithMeCommonBundle.message("notification.following.request.accept")) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Expired first so the notification can't be accepted twice.
        notification.expire()
        onAccept()
      }
    })
    notification.addAction(object : NotificationAction(CodeWithMeCommonBundle.message("notification.following.request.decline")) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Declining only dismisses the notification; the requester is told nothing here.
        notification.expire()
      }
    })
    notification.notifyLocal(project)
  }

  /** Shown to the local user, also when a guest's request is what brings it. */
  private fun Notification.notifyLocal(project: Project) = ClientId.withExplicitClientId(ClientId.localId) { notify(project) }
}
