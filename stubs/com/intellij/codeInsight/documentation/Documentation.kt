// Stand-in for the IDE's quick documentation (com.intellij.codeInsight.documentation): the documentation
// manager showing a documentation popup for an element, the documentation component, and the provider that
// documents a word by the line declaring it (its first occurrence in the file) and the comment above that line.
package com.intellij.codeInsight.documentation

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupUpdateProcessor
import java.util.concurrent.CompletableFuture
import javax.swing.JEditorPane

interface DocumentationProvider {
  /**
   * Both methods are abstract here, while the IDE's interface gives them default bodies that
   * return null.
   */
  fun generateDoc(element: PsiElement, originalElement: PsiElement?): String?

  fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement?
}

class CommentDocumentationProvider : DocumentationProvider {
  override fun generateDoc(element: PsiElement, originalElement: PsiElement?): String? {
    val text = element.containingFile?.text?.takeIf { isIdentifier(element.text) } ?: return null
    val lineStart = text.lastIndexOf('\n', element.textOffset - 1) + 1
    val comment = text.substring(0, lineStart).lines().dropLast(1).takeLastWhile { COMMENT_MARK.containsMatchIn(it) }
      .map { it.replace(COMMENT_MARK, "").trim().removeSuffix("*/").trim() }.filter { it.isNotEmpty() }
    val declaration = "<pre>${escape(text.substring(lineStart).substringBefore('\n').trim())}</pre>"
    return if (comment.isEmpty()) declaration else "$declaration<p>${escape(comment.joinToString(" "))}</p>"
  }

  override fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement? =
    context.containingFile?.let { findDeclaration(it, link.removePrefix("psi_element://")) }

  companion object {
    private val COMMENT_MARK = Regex("^\\s*(//|/\\*\\*?|\\*|#)")

    fun isIdentifier(text: String): Boolean =
      text.isNotEmpty() && Character.isJavaIdentifierStart(text[0]) && text.all { Character.isJavaIdentifierPart(it) }

    fun findDeclaration(file: PsiFile, name: String): PsiElement? {
      if (!isIdentifier(name)) return null
      val match = Regex("(?<![\\w$])" + Regex.escape(name) + "(?![\\w$])").find(file.text) ?: return null
      return file.findElementAt(match.range.first)
    }

    private fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
  }
}

class DocumentationComponent(private val manager: DocumentationManager) : JEditorPane("text/html", "") {
  var element: PsiElement? = null
    private set

  init {
    isEditable = false
  }

  fun setData(element: PsiElement?, text: String) {
    this.element = element
    this.text = "<html><body>$text</body></html>"
  }

  fun navigateByLink(url: String) = manager.navigateByLink(this, url)
}

open class DocumentationManager(val project: Project) {
  class DocumentationCollector(private val element: PsiElement?) {
    fun getElement(onHover: Boolean): PsiElement? = element
  }

  var editor: Editor? = null
    private set

  var docInfoHint: JBPopup? = null
    private set

  private val updateProcessor = object : PopupUpdateProcessor(project) {
    override fun updatePopup(lookupItemObject: Any?) {
      if (lookupItemObject is PsiElement) showJavaDocInfo(lookupItemObject, null, false, null)
    }
  }

  fun showJavaDocInfo(editor: Editor, file: PsiFile, requestFocus: Boolean) {
    this.editor = editor
    val offset = editor.caretModel.offset
    val atCaret = file.findElementAt(offset)
    val original = if (atCaret?.text?.let { CommentDocumentationProvider.isIdentifier(it) } != true && offset > 0)
      file.findElementAt(offset - 1) ?: atCaret
    else atCaret
    val target = original?.let { findTargetElement(editor, file, it) }
    doShowJavaDocInfo(CompletableFuture.completedFuture(target), requestFocus, updateProcessor, original, null, null, false, false)
  }

  fun showJavaDocInfo(element: PsiElement, original: PsiElement?, requestFocus: Boolean, closeCallback: Runnable?): Unit =
    doShowJavaDocInfo(
      CompletableFuture.completedFuture(element), requestFocus, updateProcessor, original, closeCallback, null, false, false)

  protected open fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    closeCallback: Runnable?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
  ) {
    val element = elementFuture.get()
    val component = DocumentationComponent(this)
    component.setData(element, documentation ?: element?.let { generateDocumentation(it, originalElement, false) } ?: NO_DOCUMENTATION)
    docInfoHint?.takeIf { it.isVisible }?.cancel()
    val popup = AbstractPopup(project, component, element?.let { CodeInsightBundle.message("javadoc.info.title", it.text) })
    closeCallback?.let { popup.addCloseListener(it) }
    popup.addCloseListener { if (docInfoHint === popup) docInfoHint = null }
    docInfoHint = popup
    popup.showInFocusCenter()
  }

  protected open fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    val element = provider.getElement(false)
    component.setData(element, element?.let { generateDocumentation(it, null, false) } ?: NO_DOCUMENTATION)
    HeadlessUi.record("documentation", HeadlessUi.textOf(component), component)
    return ActionCallback().setDone()
  }

  fun navigateByLink(component: DocumentationComponent, url: String) {
    val context = component.element ?: return
    cancelAndFetchDocInfoByLink(component, DocumentationCollector(provider.getDocumentationElementForLink(context.manager, url, context)))
  }

  /**
   * Picks the first whole-word match of the name in the file's text, else the element itself; the
   * IDE resolves the reference instead.
   */
  open fun findTargetElement(editor: Editor, file: PsiFile, contextElement: PsiElement): PsiElement? {
    if (!CommentDocumentationProvider.isIdentifier(contextElement.text)) return null
    return CommentDocumentationProvider.findDeclaration(file, contextElement.text) ?: contextElement
  }

  fun generateDocumentation(element: PsiElement, originalElement: PsiElement?, onHover: Boolean): String? =
    provider.generateDoc(element, originalElement)

  companion object {
    private val NO_DOCUMENTATION: String get() = CodeInsightBundle.message("no.documentation.found")
    private val provider = CommentDocumentationProvider()

    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = project.service()

    @JvmStatic
    fun getProviderFromElement(element: PsiElement?): DocumentationProvider = provider
  }
}
