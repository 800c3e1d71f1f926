// Stand-in for the IDE's archive file systems (com.intellij.openapi.vfs.newvfs): files inside archives.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class ArchiveFileSystem : VirtualFileSystem() {
  abstract fun getLocalByEntry(entry: VirtualFile): VirtualFile?
}
