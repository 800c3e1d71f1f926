// Stand-in for the IDE's clipboard (com.intellij.openapi.ide): keeps the contents in memory and prints each
// write as "[clipboard] <text>".
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

object CopyPasteManager {
  @Volatile
  private var contents: Transferable? = null

  fun getInstance(): CopyPasteManager = this

  fun setContents(content: Transferable) {
    contents = content
    println("[clipboard] ${getContents<Any>(DataFlavor.stringFlavor) ?: content}")
  }

  fun getContents(): Transferable? = contents

  @Suppress("UNCHECKED_CAST")
  fun <T> getContents(flavor: DataFlavor): T? = contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?
}
