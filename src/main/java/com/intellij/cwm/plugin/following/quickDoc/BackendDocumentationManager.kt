/*
 * Mirrors quick documentation popups from the current session to every session following it.
 * doShowJavaDocInfo takes a new id from the counter and shows the local popup through the
 * superclass. It then asks each remote follower's BackendQuickDocHost to fetch the same
 * documentation under that id. All of these share one close action, which closes each follower's
 * view by that id. Links followed inside the popup are sent to the followers under
 * currentSessionId, which is set whenever the local popup opens. A remote follower is reached only
 * when its selected editor shows the same document as the local editor.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.popup.PopupUpdateProcessor
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class BackendDocumentationManager(project: Project) : DocumentationManager(project) {
  /**
   * Ids start at 1 because incrementAndGet runs before the first use, so a currentSessionId of 0
   * means no popup has been shown yet.
   */
  private val idCounter = AtomicInteger()
  /**
   * Id of the popup group last shown locally, so that documentation reached by a link lands in the
   * followers' existing views.
   */
  private var currentSessionId: Int = 0

  override fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    // Followers are updated only when the link resolves to an element; the local popup then
    // navigates through the superclass either way.
    provider.getElement(false)?.let { element ->
      for (clientProjectSession in ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project)).followerSessions) {
        showJavaDocInfoFor(clientProjectSession, element, currentSessionId)
      }
    }
    return super.cancelAndFetchDocInfoByLink(component, provider)
  }

  override fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    closeCallback: Runnable?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean
  ) {
    // Without an editor or a file for the original element, only the local popup is shown, not
    // to followers.
    val editor = editor
    val psiFile = originalElement?.containingFile
    if (editor == null || psiFile == null) {
      return super.doShowJavaDocInfo(elementFuture, requestFocus, updateProcessor, originalElement, closeCallback, documentation, useStoredPopupSize, onAutoUpdate)
    }

    // Each popup gets its own id, for example 1 and then 2, so closing popup 1 later does not
    // close the followers' views of popup 2.
    val sessionId = idCounter.incrementAndGet()
    // closes the documentation popups of all followers together with the local one
    val action = Runnable {
      closeCallback?.run()
      for (clientProjectSession in ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project)).followerSessions) {
        closeDocInfo(clientProjectSession, sessionId)
      }
    }
    // The local session is shown first, and action replaces closeCallback, so closing the local
    // popup also closes the followers' views.
    showDocInfo(elementFuture, requestFocus, updateProcessor, originalElement, documentation, useStoredPopupSize, onAutoUpdate, ClientSessionsUtil.getCurrentSession(project), editor, psiFile, sessionId, action)

    for (clientProjectSession in ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project)).followerSessions) {
      // A local follower needs no editor, because showDocInfo sends local sessions to the
      // superclass; a remote follower with no matching editor gets null and is skipped there.
      val clientEditor = if (clientProjectSession.isLocal) null else findMatchingClientEditor(clientProjectSession, editor.document)
      showDocInfo(elementFuture, requestFocus, updateProcessor, originalElement, documentation, useStoredPopupSize, onAutoUpdate, clientProjectSession, clientEditor, psiFile, sessionId, action)
    }
  }

  fun closeDocInfo(session: ClientProjectSession, sessionId: Int) {
    if (session.isLocal) {
      // The local case ignores sessionId and cancels whatever hint is visible.
      docInfoHint?.takeIf { it.isVisible }?.cancel()
    }
    else {
      BackendQuickDocHost.getInstance(session).closeDocSession(sessionId)
    }
  }

  fun showJavaDocInfoFor(session: ClientProjectSession, targetElement: PsiElement, sessionId: Int) {
    if (session.isLocal) {
      currentSessionId = sessionId
      // Focus is requested only while no completion lookup is active in the editor.
      showJavaDocInfo(targetElement, null, LookupManager.getActiveLookup(editor) == null, null)
    } else {
      // Any missing editor, document, file or matching client editor makes the remote case return
      // without showing anything.
      val editor = editor ?: return
      val document = editor.document ?: return
      val psiFile = targetElement.containingFile ?: return
      val clientEditor = findMatchingClientEditor(session, document) ?: return

      BackendQuickDocHost.getInstance(session).fetchDocumentation(clientEditor, psiFile, targetElement, null, sessionId)
    }
  }

  private fun showDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
    clientProjectSession: ClientProjectSession,
    clientEditor: Editor?,
    psiFile: PsiFile,
    sessionId: Int,
    action: Runnable
  ) {
    if (clientProjectSession.isLocal) {
      currentSessionId = sessionId
      super.doShowJavaDocInfo(elementFuture, requestFocus, updateProcessor, originalElement, action, documentation, useStoredPopupSize, onAutoUpdate)
    } else if(clientEditor != null) {
      BackendQuickDocHost.getInstance(clientProjectSession).fetchDocumentation(clientEditor, psiFile, sessionId)
    }
  }

  private fun forEachFollower(task: (ClientProjectSession) -> Unit) {
    val clientFollowMeManager = ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project))
    clientFollowMeManager.followerSessions.forEach(task)
  }

  /**
   * Returns the session's selected text editor only when its text control's document id equals the
   * id that the session's synchronizer gives this document. Otherwise it returns null. It throws
   * when the session has no ClientFileEditorManager.
   */
  private fun findMatchingClientEditor(session: ClientProjectSession, document: Document): Editor? {
    val backendDocumentHost = BackendDocumentHost.getInstance(session.appSession)
    val synchronizer = backendDocumentHost.tryGetSynchronizer(document) ?: return null
    val documentId = synchronizer.documentId ?: return null
    val fileEditorManager = session.getService(ClientFileEditorManager::class.java) ?: error("Can't find service for $session")
    val paneEditor = fileEditorManager.selectedTextEditor ?: return null
    val paneEditorTextControlId = BackendEditorHost.textControlIdForSession(paneEditor, session.appSession)

    return if (documentId == paneEditorTextControlId?.documentId) paneEditor else null
  }
}
