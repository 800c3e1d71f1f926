// Stand-in for the IDE's in-memory ("light") virtual files (com.intellij.testFramework).
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

abstract class LightVirtualFileBase(override val name: String) : VirtualFile() {
  var originalFile: VirtualFile? = null
}
