// Stand-in for the IDE's UI helpers (com.intellij.util.ui): theme colors and a plain-text transferable.
package com.intellij.util.ui

import java.awt.Color
import java.awt.datatransfer.StringSelection

object JBUI {
  object CurrentTheme {
    /**
     * Fixed colors in this stub; the IDE takes them from the current theme.
     */
    object Validator {
      fun warningBackgroundColor(): Color = Color(0xFF, 0xF7, 0xE0)

      fun warningBorderColor(): Color = Color(0xE0, 0xA0, 0x30)
    }
  }
}

class TextTransferable(text: CharSequence?) : StringSelection(text?.toString())
