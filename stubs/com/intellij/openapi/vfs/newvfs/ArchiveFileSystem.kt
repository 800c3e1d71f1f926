// Stand-in for the IDE's archive file systems (com.intellij.openapi.vfs.newvfs): files inside archives.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.util.zip.ZipFile

abstract class ArchiveFileSystem : VirtualFileSystem() {
  abstract fun getLocalByEntry(entry: VirtualFile): VirtualFile?
}

/** Entries of the zip and jar archives on the local file system, found by `<archive path>!/<entry>`. */
object JarFileSystem : ArchiveFileSystem() {
  override fun findFileByPath(path: String): VirtualFile? {
    val (archive, name) = path.split("!/", limit = 2).takeIf { it.size == 2 } ?: return null
    val local = LocalFileSystem.findFileByPath(archive) as? LocalVirtualFile ?: return null
    val isDirectory = name.isEmpty() || (ZipFile(local.nioPath.toFile()).use { zip ->
      zip.getEntry(name)?.isDirectory ?: zip.stream().anyMatch { it.name.startsWith(name.trimEnd('/') + "/") }.takeIf { it }
    } ?: return null)
    return Entry(local, name.trimEnd('/'), isDirectory)
  }

  override fun getLocalByEntry(entry: VirtualFile): VirtualFile? = (entry as? Entry)?.archive

  /**
   * Entries are rebuilt on each lookup and compare by value, while the IDE keeps one instance per
   * entry.
   */
  private data class Entry(val archive: LocalVirtualFile, val entry: String, override val isDirectory: Boolean) : VirtualFile() {
    override val name: String get() = entry.substringAfterLast('/')
    override val path: String get() = "${archive.path}!/$entry"
    override val fileSystem: VirtualFileSystem get() = JarFileSystem
    override val isValid: Boolean get() = archive.isValid
    override val parent: VirtualFile? get() = if (entry.isEmpty()) null else Entry(archive, entry.substringBeforeLast('/', ""), true)

    override fun contentsToByteArray(): ByteArray = ZipFile(archive.nioPath.toFile()).use { it.getInputStream(it.getEntry(entry)).readBytes() }
  }
}
