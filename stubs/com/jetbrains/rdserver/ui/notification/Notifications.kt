// Stand-in for the remote-development server's client notifications (com.jetbrains.rdserver.ui.notification).
package com.jetbrains.rdserver.ui.notification

import com.intellij.codeWithMe.*
import com.intellij.notification.*
import com.intellij.openapi.client.*

fun notifyClient(notification: Notification, session: ClientProjectSession) {
  ClientId.withExplicitClientId(session.clientId) {
    notification.notify(session.project)
  }
}
