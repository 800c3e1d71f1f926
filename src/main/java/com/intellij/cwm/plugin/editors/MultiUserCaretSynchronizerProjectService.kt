/*
 * When a collaborative session starts, this draws each session user's carets in the editor that
 * user has selected. It is fed from three sources, all bound to the session lifetime: editor
 * selection changes, the follow manager's followers map, and a single lookup of the local user's
 * selected editor. Each source gets a lifetime from getNextCaretLifetime and then calls register.
 * That lifetime ends when the same client session moves to another editor or when the editor is
 * disposed. register turns the editor's carets into remote caret models, passes them to the
 * highlighter service, and drops the shown carets when the user disconnects.
 */
package com.intellij.cwm.plugin.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterService
import com.intellij.cwm.plugin.common.carets.RemoteCaretModel
import com.intellij.cwm.plugin.common.carets.createRemoteCaretModel
import com.intellij.cwm.plugin.common.carets.createViewableCarets
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.session
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.codeWithMe.model.codeWithMeSolutionExtModel
import com.jetbrains.rd.ide.editor.calcVirtualDelta
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.clientId
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers

/**
 * Shows the carets of the session users in the editors selected by them.
 */
class MultiUserCaretSynchronizerProjectService(val project: Project) : CodeWithMeSessionListener {

  override fun sessionCreated(joinLinkData: JoinLinkData) {
    // The local client id is set explicitly while the listeners are attached. Everything attached
    // stays alive until the session lifetime ends.
    ClientId.withExplicitClientId(ClientId.localId) {
      attachListeners(joinLinkData.lifetime)
    }
  }

  private fun attachListeners(sessionLifetime: Lifetime) {
    // Listen for editor changes
    project.messageBus.subscribe(sessionLifetime, FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        val editor = event.newEditor as? TextEditor
        val document = editor?.editor ?: return
        // The client that owns the newly selected editor decides whose session lifetime is
        // advanced and whose carets are registered.
        val clientId = document.clientId()

        val session = project.session(clientId)
        session.takeIf { it.isRemote }
          ?.protocolModel
          ?.codeWithMeSolutionExtModel
        val caretLt = getNextCaretLifetime(session, document)
        register(caretLt, clientId, document)
      }
    })

    // Listen for followers
    val followManager = FollowMeManager.getInstance(project)
    // For each follower event, the follower's selected text editor is looked up in that follower's
    // client context. If it has no text editor selected, the event is ignored.
    followManager.followers.advise(sessionLifetime) { event ->
      val clientId = event.key
      val editor = ClientId.withExplicitClientId(clientId) {
        FileEditorManager.getInstance(project).selectedTextEditor
      } ?: return@advise

      val caretLt = getNextCaretLifetime(project.session(clientId), editor)
      register(caretLt, clientId, editor)
    }

    // Register the local user's currently selected editor
    sessionLifetime.launch(Dispatchers.EDT) {
      val fileEditorManager = project.serviceAsync<FileEditorManager>()
      val editor = fileEditorManager.selectedTextEditor ?: return@launch

      val session = project.session(ClientId.localId)
      val caretLt = getNextCaretLifetime(session, editor)
      register(caretLt, ClientId.localId, editor)
    }
  }

  /**
   * Each client session keeps one SequentialLifetimes, so next() ends that session's previous
   * caret lifetime. Intersecting with the editor's disposable lifetime also ends it when the
   * editor closes. For example, if a user switches from editor A to editor B, A's carets are
   * removed and B's are registered under a fresh lifetime.
   */
  private fun getNextCaretLifetime(session: ClientProjectSession, editor: Editor): Lifetime {
    // we terminate current lifetime as soon as selected editor changes and create next one
    val editorLifetime = (editor as EditorImpl).disposable.createLifetime()
    val dataHolder = session as UserDataHolderBase
    // putUserDataIfAbsent returns any value already stored, so a session never ends up with two
    // sequences. The sequence itself ends with the session.
    val caretLifetimes = dataHolder.getUserData(caretLifetimeKey)
      ?: dataHolder.putUserDataIfAbsent(caretLifetimeKey, SequentialLifetimes(session.createLifetime()))

    return caretLifetimes.next().intersect(editorLifetime)
  }

  fun register(lifetime: Lifetime, clientId: ClientId, editor: Editor) {
    val disposable = lifetime.createNestedDisposable()
    val remoteCaretModels = editor.createViewableCarets(disposable) { createRemoteCaretModel(it, clientId) }
    // lifetime of the latest shown carets, terminated when the user disconnects
    val caretLifetimeHolder = AtomicReference<LifetimeDefinition>()
    // When the user's connection flag turns false, only the latest set of shown carets is
    // terminated. The view subscription stays alive under the outer lifetime.
    application.session(clientId).isConnected.whenFalse(lifetime) {
      caretLifetimeHolder.get()?.terminate()
    }
    // The callback runs for each new caret list, and caretLt ends when that list is replaced. The
    // nested lifetime is stored so a disconnect can hide exactly the current set.
    remoteCaretModels.view(lifetime) { caretLt, list ->
      val caretLifetime = caretLt.createNested()
      caretLifetimeHolder.set(caretLifetime)
      list.forEach { caret ->
        RemoteCaretHighlighterService.getInstance(project).addRemoteCaret(caretLifetime, editor, caret)
      }
    }
  }

  /**
   * The selection flag is true when selectionEnd differs from offset. Without a guide entry in the
   * followers map, the caret always counts as manually set.
   */
  private fun createRemoteCaretModel(caret: Caret, clientId: ClientId): RemoteCaretModel {
    val followMeManager = FollowMeManager.getInstance(project)
    val user = followMeManager.getUser(clientId)
    val guide = followMeManager.followers[clientId]?.let { followMeManager.getUser(it) }

    val remoteCaretData = RemoteCaretData(
      user,
      caret.selectionEnd != caret.offset,
      guide,
      guide?.let { caret.isSetManually(it.clientId) } ?: true,
      caret.editor.calcVirtualDelta(caret.offset, caret.visualPosition),
      caret.logicalPosition.leansForward
    )

    return caret.createRemoteCaretModel(remoteCaretData)
  }

  /**
   * This returns false only when the guide's selected text editor shows the same document and its
   * primary caret matches this caret's selection start, selection end and offset. For example, if
   * both carets sit at offset 10 with no selection, the result is false. If this caret moves to
   * 12, the result is true.
   */
  private fun Caret.isSetManually(guide: ClientId): Boolean =
    ClientId.withExplicitClientId(guide) {
      val leadsEditor = (FileEditorManager.getInstance(project).selectedEditor as? TextEditor)?.editor
                        ?: return@withExplicitClientId true

      if (leadsEditor.document != editor.document) {
        return@withExplicitClientId true
      }

      val leadsCaret = leadsEditor.caretModel.primaryCaret

      if (selectionStart != leadsCaret.selectionStart ||
          selectionEnd != leadsCaret.selectionEnd ||
          offset != leadsCaret.offset
      ) {
        return@withExplicitClientId true
      }

      false
    }

  companion object {
    /**
     * Under this key, getNextCaretLifetime stores each session's caret lifetime sequence in the
     * session's user data.
     */
    val caretLifetimeKey = Key<SequentialLifetimes>("REMOTE_CARET_LIFETIME")
  }
}
