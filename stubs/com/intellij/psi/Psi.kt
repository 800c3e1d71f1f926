// Stand-in for the IDE's program structure interface (com.intellij.psi): files as plain text whose elements
// are the words, spaces and single symbols of the text.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project get() = manager.project
  val manager: PsiManager
  val containingFile: PsiFile?
  val textOffset: Int
  val text: String
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile

  fun findElementAt(offset: Int): PsiElement?
}

@Service(Service.Level.PROJECT)
class PsiManager(val project: Project) {
  /**
   * Every call reads the contents again and returns a new plain-text file whatever the file type,
   * while the IDE returns the same cached PsiFile for a valid file.
   */
  fun findFile(file: VirtualFile): PsiFile? =
    if (file.isDirectory || !file.isValid) null else PlainTextPsiFile(this, file, String(file.contentsToByteArray(), file.charset))

  companion object {
    fun getInstance(project: Project): PsiManager = project.service()
  }
}

private val TOKEN = Regex("\\p{javaJavaIdentifierPart}+|\\p{javaWhitespace}+|.", RegexOption.DOT_MATCHES_ALL)

class PlainTextPsiFile(override val manager: PsiManager, override val virtualFile: VirtualFile, override val text: String) : PsiFile {
  override val containingFile: PsiFile get() = this
  override val textOffset: Int get() = 0

  override fun findElementAt(offset: Int): PsiElement? =
    TOKEN.findAll(text).firstOrNull { offset in it.range }?.let { TextElement(this, it.range.first, it.value) }
}

class TextElement(override val containingFile: PsiFile, override val textOffset: Int, override val text: String) : PsiElement {
  override val manager: PsiManager get() = containingFile.manager

  override fun toString(): String = "PsiElement($text)@$textOffset"
}
