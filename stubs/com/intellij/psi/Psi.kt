// Stand-in for the IDE's program structure interface (com.intellij.psi): files as plain text whose elements
// are the words, spaces and single symbols of the text.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val manager: PsiManager
  val containingFile: PsiFile?
  val textOffset: Int
  val text: String
}

interface PsiFile : PsiElement {
  val name: String
  val virtualFile: VirtualFile

  fun findElementAt(offset: Int): PsiElement?
}

abstract class PsiManager {
  abstract val project: Project

  abstract fun findFile(file: VirtualFile): PsiFile?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.service<PsiManagerImpl>()
  }
}

@Service(Service.Level.PROJECT)
class PsiManagerImpl(override val project: Project) : PsiManager() {
  override fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    return PlainTextPsiFile(this, file, String(file.contentsToByteArray(), file.charset))
  }
}

class PlainTextPsiFile(override val manager: PsiManager, override val virtualFile: VirtualFile, override val text: String) : PsiFile {
  override val project: Project get() = manager.project
  override val name: String get() = virtualFile.name
  override val containingFile: PsiFile get() = this
  override val textOffset: Int get() = 0

  override fun findElementAt(offset: Int): PsiElement? {
    if (offset < 0 || offset >= text.length) return null
    val kind = charKind(text[offset])
    if (kind == 2) return TextElement(this, offset, text.substring(offset, offset + 1))
    var start = offset
    while (start > 0 && charKind(text[start - 1]) == kind) start--
    var end = offset + 1
    while (end < text.length && charKind(text[end]) == kind) end++
    return TextElement(this, start, text.substring(start, end))
  }

  private fun charKind(c: Char): Int = when {
    Character.isJavaIdentifierPart(c) -> 0
    c.isWhitespace() -> 1
    else -> 2
  }

  override fun toString(): String = "PsiFile:$name"
}

class TextElement(override val containingFile: PsiFile, override val textOffset: Int, override val text: String) : PsiElement {
  override val project: Project get() = containingFile.project
  override val manager: PsiManager get() = containingFile.manager

  override fun equals(other: Any?): Boolean =
    other is TextElement && other.containingFile.virtualFile == containingFile.virtualFile && other.textOffset == textOffset && other.text == text

  override fun hashCode(): Int = textOffset * 31 + text.hashCode()

  override fun toString(): String = "PsiElement($text)@$textOffset"
}
