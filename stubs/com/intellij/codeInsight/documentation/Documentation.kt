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
import java.awt.BorderLayout
import java.util.concurrent.CompletableFuture
import javax.swing.JEditorPane
import javax.swing.JPanel

interface DocumentationProvider {
  fun generateDoc(element: PsiElement, originalElement: PsiElement?): String?

  fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement?
}

class CommentDocumentationProvider : DocumentationProvider {
  override fun generateDoc(element: PsiElement, originalElement: PsiElement?): String? {
    val file = element.containingFile ?: return null
    if (!isIdentifier(element.text)) return null
    val text = file.text
    val lineStart = text.lastIndexOf('\n', element.textOffset - 1) + 1
    val lineEnd = text.indexOf('\n', element.textOffset).let { if (it < 0) text.length else it }
    val comment = mutableListOf<String>()
    var end = lineStart - 1
    while (end > 0) {
      val start = text.lastIndexOf('\n', end - 1) + 1
      val line = text.substring(start, end).trim()
      if (!isCommentLine(line)) break
      comment.add(0, stripCommentMarks(line))
      end = start - 1
    }
    val declaration = "<pre>${escape(text.substring(lineStart, lineEnd).trim())}</pre>"
    val description = comment.filter { it.isNotEmpty() }.joinToString(" ")
    return if (description.isEmpty()) declaration else "$declaration<p>${escape(description)}</p>"
  }

  override fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement? {
    val file = context.containingFile ?: return null
    return findDeclaration(file, link.removePrefix(PSI_ELEMENT_PROTOCOL))
  }

  companion object {
    const val PSI_ELEMENT_PROTOCOL: String = "psi_element://"

    fun isIdentifier(text: String): Boolean =
      text.isNotEmpty() && Character.isJavaIdentifierStart(text[0]) && text.all { Character.isJavaIdentifierPart(it) }

    fun findDeclaration(file: PsiFile, name: String): PsiElement? {
      if (!isIdentifier(name)) return null
      val match = Regex("(?<![\\w$])" + Regex.escape(name) + "(?![\\w$])").find(file.text) ?: return null
      return file.findElementAt(match.range.first)
    }

    private fun isCommentLine(line: String): Boolean =
      line.startsWith("//") || line.startsWith("/*") || line.startsWith("*") || line.startsWith("#")

    private fun stripCommentMarks(line: String): String =
      line.removeSuffix("*/").trim().removePrefix("/**").removePrefix("/*").removePrefix("//").removePrefix("*").removePrefix("#").trim()

    private fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
  }
}

class DocumentationComponent(private val manager: DocumentationManager) : JPanel(BorderLayout()) {
  private val pane = JEditorPane("text/html", "").apply { isEditable = false }

  var element: PsiElement? = null
    private set

  init {
    add(pane, BorderLayout.CENTER)
  }

  val text: String get() = pane.text

  fun setData(element: PsiElement?, text: String) {
    this.element = element
    pane.text = "<html><body>$text</body></html>"
  }

  fun navigateByLink(url: String) = manager.navigateByLink(this, url)
}

open class DocumentationManager(val project: Project) {
  class DocumentationCollector(private val element: PsiElement?, val ref: String?) {
    fun getElement(onHover: Boolean): PsiElement? = element
  }

  private var myEditor: Editor? = null

  val editor: Editor? get() = myEditor

  var docInfoHint: JBPopup? = null
    private set

  fun showJavaDocInfo(editor: Editor, file: PsiFile, requestFocus: Boolean) {
    myEditor = editor
    val offset = editor.caretModel.offset
    val atCaret = file.findElementAt(offset)
    val original = if ((atCaret == null || !CommentDocumentationProvider.isIdentifier(atCaret.text)) && offset > 0)
      file.findElementAt(offset - 1) ?: atCaret
    else atCaret
    val target = original?.let { findTargetElement(editor, file, it) }
    doShowJavaDocInfo(CompletableFuture.completedFuture(target), requestFocus, createUpdateProcessor(), original, null, null, false, false)
  }

  fun showJavaDocInfo(element: PsiElement, original: PsiElement?, requestFocus: Boolean, closeCallback: Runnable?) {
    doShowJavaDocInfo(CompletableFuture.completedFuture(element), requestFocus, createUpdateProcessor(), original, closeCallback, null, false, false)
  }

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
    val text = documentation ?: element?.let { generateDocumentation(it, originalElement, false) } ?: NO_DOCUMENTATION
    val component = DocumentationComponent(this).apply { setData(element, text) }
    docInfoHint?.takeIf { it.isVisible }?.cancel()
    val title = element?.let { CodeInsightBundle.message("javadoc.info.title", it.text) }
    val popup = AbstractPopup(project, component, title)
    closeCallback?.let { popup.addCloseListener(it) }
    popup.addCloseListener { if (docInfoHint === popup) docInfoHint = null }
    docInfoHint = popup
    val editor = myEditor
    if (editor != null) popup.showInBestPositionFor(editor) else popup.showInFocusCenter()
  }

  protected open fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    val element = provider.getElement(false)
    val text = element?.let { generateDocumentation(it, null, false) } ?: NO_DOCUMENTATION
    component.setData(element, text)
    HeadlessUi.record("documentation", HeadlessUi.textOf(component), component)
    return ActionCallback().setDone()
  }

  fun navigateByLink(component: DocumentationComponent, url: String) {
    val context = component.element ?: return
    val target = getProviderFromElement(context).getDocumentationElementForLink(context.manager, url, context)
    cancelAndFetchDocInfoByLink(component, DocumentationCollector(target, url))
  }

  open fun findTargetElement(editor: Editor, file: PsiFile, contextElement: PsiElement): PsiElement? {
    if (!CommentDocumentationProvider.isIdentifier(contextElement.text)) return null
    return CommentDocumentationProvider.findDeclaration(file, contextElement.text) ?: contextElement
  }

  fun generateDocumentation(element: PsiElement, originalElement: PsiElement?, onHover: Boolean): String? =
    getProviderFromElement(element).generateDoc(element, originalElement)

  private fun createUpdateProcessor(): PopupUpdateProcessor = object : PopupUpdateProcessor(project) {
    override fun updatePopup(lookupItemObject: Any?) {
      if (lookupItemObject is PsiElement) showJavaDocInfo(lookupItemObject, null, false, null)
    }
  }

  companion object {
    private val NO_DOCUMENTATION: String get() = CodeInsightBundle.message("no.documentation.found")
    private val provider = CommentDocumentationProvider()

    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = project.service()

    @JvmStatic
    fun getProviderFromElement(element: PsiElement?): DocumentationProvider = provider
  }
}
