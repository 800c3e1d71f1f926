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
  abstract val children: Array<VirtualFile>

  abstract fun contentsToByteArray(): ByteArray

  open val charset: Charset get() = Charsets.UTF_8

  open val isInLocalFileSystem: Boolean get() = fileSystem is LocalFileSystem

  open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  override fun toString(): String = "file://$path"
}

abstract class VirtualFileSystem {
  abstract val protocol: String

  abstract fun findFileByPath(path: String): VirtualFile?

  open fun getNioPath(file: VirtualFile): Path? = null
}

open class LocalFileSystem protected constructor() : VirtualFileSystem() {
  override val protocol: String get() = "file"

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByNioFile(file: Path): VirtualFile? {
    val path = file.toAbsolutePath().normalize()
    return if (Files.exists(path)) LocalVirtualFile(path, this) else null
  }

  override fun getNioPath(file: VirtualFile): Path? = (file as? LocalVirtualFile)?.nioPath

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

class LocalVirtualFile internal constructor(val nioPath: Path, override val fileSystem: LocalFileSystem) : VirtualFile() {
  override val name: String get() = nioPath.fileName?.toString() ?: nioPath.toString()
  override val path: String get() = nioPath.toString().replace('\\', '/')
  override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  override val isValid: Boolean get() = Files.exists(nioPath)
  override val parent: VirtualFile? get() = nioPath.parent?.let { LocalVirtualFile(it, fileSystem) }
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray()
    else Files.list(nioPath).use { stream -> stream.sorted().map { LocalVirtualFile(it, fileSystem) as VirtualFile }.toList().toTypedArray() }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

  override fun equals(other: Any?): Boolean = other is LocalVirtualFile && other.nioPath == nioPath

  override fun hashCode(): Int = nioPath.hashCode()
}

object VfsUtil {
  @JvmStatic
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
    var current: VirtualFile? = if (strict) file.parent else file
    while (current != null) {
      if (current == ancestor) return true
      current = current.parent
    }
    return false
  }
}

interface FileVisibilityProvider {
  fun isVisible(project: Project, file: VirtualFile): Boolean?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileVisibilityProvider> = ExtensionPointName("com.intellij.fileVisibilityProvider")

    @JvmStatic
    fun isVisible(project: Project, file: VirtualFile, defaultValue: Boolean): Boolean =
      EP_NAME.computeSafeIfAny { it.isVisible(project, file) } ?: defaultValue
  }
}
