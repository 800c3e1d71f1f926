// Stand-in for the IDE's clipboard (com.intellij.openapi.ide): keeps the contents in memory and prints each
// write as "[clipboard] <text>".
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  @Volatile
  private var contents: Transferable? = null

  fun setContents(content: Transferable) {
    contents = content
    val text = if (content.isDataFlavorSupported(DataFlavor.stringFlavor)) content.getTransferData(DataFlavor.stringFlavor) else content
    println("[clipboard] ${text ?: ""}")
  }

  fun getContents(): Transferable? = contents

  @Suppress("UNCHECKED_CAST")
  fun <T> getContents(flavor: DataFlavor): T? =
    contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = instance
  }
}
