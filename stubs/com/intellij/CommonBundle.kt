// Stand-in for the IDE's common message bundle (com.intellij): texts of the shared buttons and messages.
package com.intellij

import java.text.MessageFormat

object CommonBundle {
  private val texts = mapOf(
    "button.ok" to "OK",
    "button.cancel" to "Cancel",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val text = texts[key] ?: return "!$key!"
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}
