// Stand-in for the IDE's common message bundle (com.intellij): texts of the shared buttons and messages.
package com.intellij

object CommonBundle {
  fun message(key: String): String = when (key) {
    "button.ok" -> "OK"
    "button.cancel" -> "Cancel"
    else -> "!$key!"
  }
}
