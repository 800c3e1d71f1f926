// Stand-in for the IDE's virtual file system (com.intellij.openapi.vfs): virtual files over the real files
// (java.nio) of the local file system, plus the file-visibility extension point.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val fileSystem: VirtualFileSystem
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val parent: VirtualFile?

  abstract fun contentsToByteArray(): ByteArray

  open val charset: Charset get() = Charsets.UTF_8

  val isInLocalFileSystem: Boolean get() = fileSystem is LocalFileSystem

  override fun toString(): String = "file://$path"
}

abstract class VirtualFileSystem {
  abstract fun findFileByPath(path: String): VirtualFile?

  open fun getNioPath(file: VirtualFile): Path? = null
}

object LocalFileSystem : VirtualFileSystem() {
  fun getInstance(): LocalFileSystem = this

  /**
   * Each lookup builds a new LocalVirtualFile, equal by equals for the same normalized path, while
   * the IDE keeps one file instance per path.
   */
  override fun findFileByPath(path: String): VirtualFile? =
    Path.of(path).toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let(::LocalVirtualFile)

  override fun getNioPath(file: VirtualFile): Path? = (file as? LocalVirtualFile)?.nioPath
}

class LocalVirtualFile internal constructor(val nioPath: Path) : VirtualFile() {
  override val name: String get() = nioPath.fileName?.toString() ?: path
  override val path: String get() = nioPath.toString().replace('\\', '/')
  override val fileSystem: VirtualFileSystem get() = LocalFileSystem
  override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  /**
   * Validity follows the disk at each call, unlike the IDE, where a deleted file stays valid until
   * a file system refresh notices it.
   */
  override val isValid: Boolean get() = Files.exists(nioPath)
  override val parent: VirtualFile? get() = nioPath.parent?.let(::LocalVirtualFile)

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

  override fun equals(other: Any?): Boolean = other is LocalVirtualFile && other.nioPath == nioPath

  override fun hashCode(): Int = nioPath.hashCode()
}

object VfsUtil {
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    generateSequence(if (strict) file.parent else file) { it.parent }.any { it == ancestor }
}

interface FileVisibilityProvider {
  fun isVisible(project: Project, file: VirtualFile): Boolean?

  companion object {
    val EP_NAME: ExtensionPointName<FileVisibilityProvider> = ExtensionPointName("com.intellij.fileVisibilityProvider")

    fun isVisible(project: Project, file: VirtualFile, defaultValue: Boolean): Boolean =
      EP_NAME.computeSafeIfAny { it.isVisible(project, file) } ?: defaultValue
  }
}
