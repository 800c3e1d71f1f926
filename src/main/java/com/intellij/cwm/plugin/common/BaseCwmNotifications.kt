package com.intellij.cwm.plugin.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import javax.swing.Icon

/**
 * Builds notifications of one notification group; the display id tells the kinds of notification apart.
 */
open class BaseCwmNotifications(val groupId: String) {
  /**
   * This only builds the notification. The caller shows it, for example with notify(project).
   */
  fun createNotification(displayId: String,
                         title: String,
                         content: String,
                         type: NotificationType = NotificationType.INFORMATION,
                         icon: Icon? = null): Notification {
    // Every notification goes into [groupId], so they all share that group's display settings.
    val notification = Notification(groupId, title, content, type)
    notification.setDisplayId(displayId)
    if (icon != null) {
      notification.setIcon(icon)
    }
    return notification
  }
}
