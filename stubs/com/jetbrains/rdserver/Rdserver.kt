// Stand-in for the remote-development server's message bundle and user settings (com.jetbrains.rdserver).
package com.jetbrains.rdserver

import java.text.MessageFormat

object SplitBackendBundle {
  /**
   * Holds six fixed texts, unlike the real properties-file bundle.
   */
  private val texts = mapOf(
    "toolwindow.message.not.implemented.label" to "This tool window is not available to guests",
    "toolwindow.supported.list" to "Guests can use these tool windows: {0}",
    "forward.port.with.number" to "Forward port {0,number,#}",
    "popup.content.port.forwarded" to "The port is forwarded to the guests",
    "notification.title.port.forwarding.available" to "Port forwarding available",
    "notification.content.seems.like.your.application.listening.on.port" to
      "Your application seems to listen on port {0,number,#}. Forward it to the guests?",
  )

  fun message(key: String, vararg params: Any?) = MessageFormat.format(texts[key] ?: "!$key!", *params)
}

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("user.name")
}
