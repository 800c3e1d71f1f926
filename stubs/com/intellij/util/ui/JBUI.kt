// Stand-in for the IDE's UI helpers (com.intellij.util.ui): theme colors and a plain-text transferable.
package com.intellij.util.ui

import java.awt.Color
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

object JBUI {
  object CurrentTheme {
    object Validator {
      private val warningBackground = Color(0xFF, 0xF7, 0xE0)
      private val warningBorder = Color(0xE0, 0xA0, 0x30)

      @JvmStatic
      fun warningBackgroundColor(): Color = warningBackground

      @JvmStatic
      fun warningBorderColor(): Color = warningBorder
    }
  }
}

class TextTransferable(private val text: CharSequence?) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.stringFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.stringFlavor

  override fun getTransferData(flavor: DataFlavor): Any? {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return text?.toString()
  }
}
