/*
 * Helpers for follow-me mode: they split followers by full sync, find which editor of a session
 * shows a given document, run code under each session's client id, and build a completion lookup
 * inside a follower's editor. The lookup path depends on the current client id. A local session
 * gets a real LookupImpl that renders suggestions but cannot be clicked or hidden. A remote
 * session gets a custom lookup model, which is set on the editor's text control model and
 * announced to that client. The public entry point ties whichever wrapper it builds to a lifetime,
 * so the popup goes away when that lifetime ends.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupImplVetoPolicy
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.util.containers.orNull
import com.jetbrains.rd.ide.completion.DummyArranger
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupWrapper
import com.jetbrains.rd.ide.completion.removeMouseListeners
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ui.completion.SelectionAwareDummyArranger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.completion.BackendClientLookupManagerListener
import com.jetbrains.rdserver.completion.sendLookupCreateStep
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * Followers not in full sync with this manager; isFullSyncWith is re-checked for every session
 * each time the property is read.
 */
internal val ClientFollowMeManager.followersExcludingFullSync: List<ClientProjectSession>
  get() {
    return followerSessions.filter { session ->
      !isFullSyncWith(session)
    }

  }

/**
 * True when at least one follower is in full sync; false when there are no followers.
 */
public val ClientFollowMeManager.isFullSyncWithAny: Boolean
  public get() {
    return followerSessions.any { session ->
      isFullSyncWith(session)
    }
  }

/**
 * Local: the first editor of the document whose component has a root pane, or null. Remote: the
 * project's selected text editor, only if that session's text control for it has the same document
 * id as the document's synchronizer; null when no synchronizer, id or selected editor exists.
 */
internal fun getSelectedEditorIfMatchesTheDocument(session: ClientProjectSession, document: Document): Editor? {
  if (session.isLocal) {
    val stream = EditorFactory.getInstance().editors(document, session.project)
    return stream.filter { editor ->
      editor.component.rootPane != null
    }.findFirst().orNull()
  }
  else {
    val host = BackendDocumentHost.getInstance(session.appSession)
    val synchronizer = host.tryGetSynchronizer(document)
    if (synchronizer != null) {
      val documentId = synchronizer.documentId
      if (documentId != null) {
        val editorForAllSessions = FileEditorManager.getInstance(session.project).selectedTextEditor ?: return null
        val textControlId = BackendEditorHost.textControlIdForSession(editorForAllSessions, session.appSession)
        return if (documentId == textControlId?.documentId) editorForAllSessions else null
      }
    }
    return null
  }
}

/**
 * Sets each session's client id explicitly around its action, so code in action sees that session
 * as the current client.
 */
internal fun Collection<ClientProjectSession>.forEachUnderClientId(action: (ClientProjectSession) -> Unit) {
  forEach {
    ClientId.withExplicitClientId(it.clientId) {
      action(it)
    }
  }
}

/**
 * Returns null when no lookup could be built; then termination has nothing to hide.
 */
internal fun createFollowerLookupWrapper(
  editor: Editor,
  ownerId: ClientId,
  lookupLifetime: Lifetime,
  suppressDefaultCharFilters: Boolean,
): LookupWrapper? {
  val lookup = doCreateFollowerLookupWrapper(editor, ownerId, lookupLifetime, suppressDefaultCharFilters)
  lookupLifetime.onTermination {
    lookup?.hide()
  }
  return lookup
}

/**
 * Picks the local or remote path from the current client id, not from ownerId; ownerId only
 * reaches the remote custom model.
 */
@Suppress("DEPRECATION")
private fun doCreateFollowerLookupWrapper(
  editor: Editor,
  ownerId: ClientId,
  lookupLifetime: Lifetime,
  suppressDefaultCharFilters: Boolean,
): LookupWrapper? {
  fileLogger().trace { "doCreateFollowerLookupWrapper called: ClientId.isCurrentlyUnderLocalId=${ClientId.isCurrentlyUnderLocalId}, ownerId=$ownerId" }
  val project = editor.project ?: return null
  // The session of the current client id in this project; none means no lookup.
  val session = ClientSessionsUtil.getCurrentSession(project) ?: return null

  // Local session
  if (ClientId.isCurrentlyUnderLocalId) {
    // Create dummy lookup which will be used for suggestions rendering
    val lookup = LookupImpl(session, editor, DummyArranger())
    // Mouse listeners are removed so the follower cannot interact with the owner's suggestions.
    removeMouseListeners(lookup)
    // Lock lookup and prevent it from being hidden
    LookupImplVetoPolicy.forceVetoHiding(lookup)
    LookupImplVetoPolicy.forceVetoHidingOnChange(lookup)

    val lookupWrapper = LookupImplWrapper(lookup, false) { SelectionAwareDummyArranger() }
    return lookupWrapper
  }
  else {
    // Remote session
    val textControlModel = BackendEditorHost.getTextControlModel(editor) ?: return null
    val lookupModel = textControlModel.lookupModel ?: return null
    // Builds the model from the owner id and the char-filter flag.
    val customLookupModel = BackendClientLookupManagerListener.createCustomLookupModel(ownerId, suppressDefaultCharFilters)
    val lookupWrapper = BackendClientLookupManagerListener.createLookupModelWrapper(customLookupModel,
                                                                                   lookupModel.customLookup,
                                                                                   lookupLifetime)

    fileLogger().trace { "doCreateFollowerLookupWrapper: call textControlModel.lookupModel.customLookup.set(...). id=${customLookupModel.id})" }
    // Publishing the model on the text control's lookup model, then sending the create step with
    // its id, makes the lookup appear for that client.
    lookupModel.customLookup.set(customLookupModel)
    editor.sendLookupCreateStep(customLookupModel.id, session.appSession)
    return lookupWrapper
  }
}
