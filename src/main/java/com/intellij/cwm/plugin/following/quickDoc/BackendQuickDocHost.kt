/*
 * Serves quick documentation to one remote client session. For a caret position it resolves a PSI
 * target and generates its documentation on a pooled thread. It then publishes the result on the
 * UI thread as a QuickDocSession in the protocol model's quickDocSessions map, keyed by the
 * caller's session id. Each published session carries handlers for the client to refetch, follow a
 * documentation link or navigate to source. Removing an entry from that map makes every follower
 * of this session close the documentation with the same id through BackendDocumentationManager.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost

class BackendQuickDocHost(private val session: ClientProjectSession) : LifetimedService() {
    companion object {
        private val LOG = Logger.getInstance(BackendQuickDocHost::class.java)
        /**
         * Fallback text, used whenever documentation generation returns null or a link resolves to
         * no element.
         */
        internal val NO_DOCUMENTATION_TEXT: String = CodeInsightBundle.message("no.documentation.found")
        /**
         * Wraps a whole string as a single segment of a rich text model, the form every
         * QuickDocElementInfo built here carries.
         */
        private fun getRichText(text: String) = RichAttributedTextModel(listOf(RichAttributedStringModel(null, text)))

        /**
         * Throws instead of returning null, so callers always get a usable host.
         */
        fun getInstance(session: ClientProjectSession): BackendQuickDocHost =
            session.getService(BackendQuickDocHost::class.java) ?: throw IllegalStateException("Can't find service for $session")
    }

    private fun bindWithModel() {
        // Only Remove events are handled; for them the map key is the session id the followers'
        // documentation was opened under.
        session.protocolModel.quickDocHostModel.quickDocSessions.change.advise(serviceLifetime) { change ->
            if (change is IViewableMap.Event.Remove<Int, QuickDocSession>) {
                val project = session.project
                // The cast requires the project's DocumentationManager to be the backend
                // implementation; otherwise it fails with ClassCastException.
                val documentationManager = DocumentationManager.getInstance(project) as BackendDocumentationManager
                for (followerSession in ClientFollowMeManager.getInstance(session).followerSessions) {
                    documentationManager.closeDocInfo(followerSession, change.key)
                }
            }
        }
    }

    init {
        // The subscription is made on the UI thread after construction and ends with
        // serviceLifetime.
        serviceLifetime.launchOnUi {
            bindWithModel()
        }
    }

    fun fetchDocumentation(editor: Editor, psiFile: PsiFile, sessionId: Int) {
        // Once the service lifetime has ended, nothing is resolved or published.
        if (serviceLifetime.isNotAlive) return

        val documentationManager = DocumentationManager.getInstance(session.project) as BackendDocumentationManager

        val currentSelectedLookupItem = tryGetCurrentSelectedLookupItem(editor)
        var targetElement: PsiElement? = null
        var element: PsiElement? = null
        if(currentSelectedLookupItem != null) {
            targetElement = getTargetElementForLookup(psiFile, currentSelectedLookupItem)
        } else {
            // With no PSI element at the caret, or no resolvable target below, the method returns
            // without publishing any session.
            element = psiFile.findElementAt(editor.caretModel.offset) ?: return

            // The raw caret element is kept so generation can use it as context alongside the
            // resolved target.
            targetElement = documentationManager.findTargetElement(editor, psiFile, element) ?: return
        }
        LOG.info("Fetching doc: targetElement=$targetElement, element=$element")

        if (targetElement == null) return

        fetchDocumentation(editor, psiFile, targetElement, element, sessionId)
    }

    /**
     * Generation runs off the UI thread, and the callback runs later on the UI thread, so the
     * lifetime is checked again there because it may have ended in between.
     */
    fun fetchDocumentation(editor: Editor, psiFile: PsiFile, targetElement: PsiElement, element: PsiElement?, sessionId: Int) {
        val psiManager = psiFile.manager
        val documentationManager = DocumentationManager.getInstance(session.project)

        generateDocAndInvoke(documentationManager, targetElement, element) { info ->
            if (serviceLifetime.isNotAlive) return@generateDocAndInvoke

            // Fails if this editor has no text control registered for the client's app session.
            val id: TextControlId = BackendEditorHost.textControlIdForSession(editor, session.appSession) ?: throw IllegalStateException("cannot find textControlId for editor")

            val quickDocSession = QuickDocSession(info, id)

            // The refetch handler ignores its arguments and rebuilds documentation from the
            // editor's completion selection at the time of the call.
            quickDocSession.fetchQuickDocAgain.set { _, _ ->
                generateQuickDocForCompletion(editor, psiFile)
            }

            // A null url means "go to source": it opens psiFile at the target's text offset; a
            // non-null url is only logged.
            quickDocSession.navigate.advise(Lifetime.eternal) { navArgs ->
                if (navArgs.url == null) {
                    LOG.info("Open file in editor for element $targetElement in offset ${targetElement.textOffset}")

                    OpenFileDescriptor(session.project, psiFile.virtualFile, targetElement.textOffset).navigate(true)
                }
                else
                    LOG.info("Navigate to url ${navArgs.url}")


            }

            // The link is resolved relative to targetElement by the provider that handles that
            // element.
            quickDocSession.fetchInfoByLink.set { _, url ->
                val elementForLink = DocumentationManager.getProviderFromElement(targetElement).getDocumentationElementForLink(psiManager, url, targetElement)
                LOG.info("Fetching info by link: url=${url}, resolvedLink=$elementForLink")

                val result = RdTask<QuickDocElementInfo>()
                // For a resolved link the task is completed later, after pooled generation.
                // Otherwise it is completed at once with the fallback text.
                if (elementForLink != null) {
                    generateDocAndInvoke(documentationManager, elementForLink, null) { linkInfo ->
                        if (serviceLifetime.isNotAlive) return@generateDocAndInvoke

                        result.set(linkInfo)
                    }
                } else {
                    result.set(QuickDocElementInfo(getRichText(NO_DOCUMENTATION_TEXT), null, null, null, null, null))
                }
                // Followers are also shown the linked element, under the same sessionId as this
                // session.
                if (elementForLink != null) {
                    val backendDocumentationManager = documentationManager as BackendDocumentationManager
                    for (followerSession in ClientFollowMeManager.getInstance(session).followerSessions) {
                        backendDocumentationManager.showJavaDocInfoFor(followerSession, elementForLink, sessionId)
                    }
                }

                result
            }

            // Putting under sessionId replaces any existing session with that id.
            session.protocolModel.quickDocHostModel.quickDocSessions.put(sessionId, quickDocSession)
        }
    }

    fun closeDocSession(sessionId: Int) {
        // Must be called on the event dispatch thread, because removal triggers the map
        // subscription set up in bindWithModel.
        ThreadingAssertions.assertEventDispatchThread()

        val sessions = session.protocolModel.quickDocHostModel.quickDocSessions

        // Removing only present ids means an unknown id produces no Remove event and no follower
        // closes.
        if (sessions.containsKey(sessionId)) {
            sessions.remove(sessionId)
        }
    }

    /**
     * The task is always completed before return, with NO_DOCUMENTATION_TEXT when there is no
     * selected item, no target or no generated text.
     */
    private fun generateQuickDocForCompletion(editor: Editor, psiFile: PsiFile): RdTask<QuickDocElementInfo> {
        val result = RdTask<QuickDocElementInfo>()

        val currentSelectedLookupItem = tryGetCurrentSelectedLookupItem(editor)

        val (targetElement, docStr) =
                    currentSelectedLookupItem?.let { lookupItem ->
                        val targetElement = getTargetElementForLookup(psiFile, lookupItem)
                        val docStr = if (targetElement != null) {
                            val documentationManager = DocumentationManager.getInstance(psiFile.project)
                            documentationManager.generateDocumentation(targetElement, null, false)
                        } else null

                        Pair(targetElement, docStr)
                    } ?: Pair(null, null)

        // Only whether the string is empty is logged, not the documentation itself.
        LOG.info("Generated doc for completion: currentSelectedLookupItem=${currentSelectedLookupItem?.shortText}, docStr.isNullOrEmpty()=${docStr.isNullOrEmpty()}")

        result.set(QuickDocElementInfo(getRichText(docStr ?: NO_DOCUMENTATION_TEXT), null, null, null, null, null))

        return result
    }

    /**
     * Returns null as soon as any link is missing: no synchronizer for the document, no text
     * control for this client, or no active completion session or selected item.
     */
    private fun tryGetCurrentSelectedLookupItem(editor: Editor) : CompletionItem? {
        val documentHost = BackendDocumentHost.getInstance(session.appSession)

        val synchronizer = documentHost.tryGetSynchronizer(editor.document) ?: return null

        // The map is indexed through a raw Map cast with this client's text control id; a missing
        // id or entry yields null.
        val textControlModel = (synchronizer.modelDocument.textControls as Map<*, *>)[ BackendEditorHost.textControlIdForSession(editor, session.appSession) ] as TextControlModel? ?: return null

        return textControlModel.completionModel.completionSession.value?.session?.currentSelectedItem?.valueOrNull
    }

    private fun getTargetElementForLookup(psiFile: PsiFile, currentSelectedLookupItem: CompletionItem): PsiElement? {
        throw IllegalStateException("Completion support was changed. see BackendLookupManagerImpl")
    }

    /**
     * Generates on a pooled thread and calls withDoc exactly once on the UI thread via
     * invokeLater, substituting the fallback text when generation returns null.
     */
    private fun generateDocAndInvoke(documentationManager: DocumentationManager, targetElement: PsiElement, element: PsiElement?, withDoc: (QuickDocElementInfo) -> Unit) {
        ApplicationManager.getApplication().executeOnPooledThread {

            // The false flag is passed unchanged to generateDocumentation for both the caret
            // target and link targets.
            val doc = documentationManager.generateDocumentation(targetElement, element, false)
            val text = doc ?: NO_DOCUMENTATION_TEXT
            val info = QuickDocElementInfo(getRichText(text), null, null, null, null, null)

            ApplicationManager.getApplication().invokeLater {
                withDoc(info)
            }
        }
    }
}
