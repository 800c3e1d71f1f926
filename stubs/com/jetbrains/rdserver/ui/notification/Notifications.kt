// Stand-in for the remote-development server's client notifications (com.jetbrains.rdserver.ui.notification).
package com.jetbrains.rdserver.ui.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientProjectSession

fun notifyClient(notification: Notification, session: ClientProjectSession) {
  ClientId.withExplicitClientId(session.clientId) {
    notification.notify(session.project)
  }
}
