// Stand-in for the remote-development platform's message bundle (com.jetbrains.rd.platform.codeWithMe).
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat

object PlatformSplitBundle {
  /**
   * Seven fixed texts, not the IDE's properties resource bundle.
   */
  private val texts = mapOf(
    "product.name" to "Live collaboration",
    "permissions.mode.readonly" to "Read-only",
    "permissions.mode.edit.files" to "Edit files",
    "permissions.mode.full.access" to "Full access",
    "permissions.mode.custom" to "Custom…",
    "progress.collecting.logs" to "Collecting logs",
    "logs.collected" to "Logs collected into {0}",
  )

  fun message(key: String, vararg params: Any?) = MessageFormat.format(texts[key] ?: "!$key!", *params)
}
