/*
 * Moves one session's view to where another user is working and forwards follow and stop-following
 * requests to the target user's ClientFollowMeManager. A jump first checks the target's
 * tool-window focus and passes it to jumpTo. Only when there is none does it fall back to opening
 * the file from the target's selected editor. jumpTo then highlights the focus for the local
 * session, or sends it through the BackendUserFocusHost of a remote session.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHandler
import com.jetbrains.rdserver.ui.BackendUserFocusHost

object BackendUserOperations {
  private val LOG = Logger.getInstance(BackendUserOperations::class.java)

  fun jump(who: ClientProjectSession, toWhom: ClientProjectSession) {
    val project: Project = who.project

    LOG.debug("[$who] Jump to user $toWhom")
    // The safe cast turns any other kind of focus into null, so only a tool-window focus takes
    // this branch and everything else goes down the editor path.
    val userFocus = BackendUserFocusHost.getCurrentFocus(toWhom) as? RdToolWindowFocusLocation
    if (userFocus != null) {
      jumpTo(who, userFocus)
      LOG.debug("[$who] Jump was handled by BackendUserFocusManager")
      return
    }

    val fileEditorManager: FileEditorManager = FileEditorManager.getInstance(project)
    // The selected editor is read under the target's client id so that FileEditorManager returns
    // that user's editor, not the caller's.
    val selectedEditor: FileEditor? = ClientId.withExplicitClientId(toWhom.clientId) {
      fileEditorManager.getSelectedEditor()
    }

    if (selectedEditor == null) {
      LOG.debug("[$who] There is no selected editor")
      return
    }

    val fileToNavigate = selectedEditor.getFile()
    if (fileToNavigate == null) {
      LOG.debug("[$who] There is no file in selected editor")
      return
    }

    // Fall back to opening the file itself when no handler provides a navigatable
    val navigatable = BackendFileEditorHandler.EP_NAME.computeSafeIfAny { handler ->
      handler.createFollowNavigatable(project, selectedEditor)
    } ?: OpenFileDescriptor(project, fileToNavigate)

    LOG.info("jumping from " + who + " to " + toWhom + ". File: " + fileToNavigate)
    // The navigatable is opened under the jumping user's client id so that the editor appears in
    // their session; true asks for focus.
    ClientId.withClientId(who.clientId) { fileEditorManager.openFileEditor(navigatable, true) }
  }


  fun jumpTo(session: ClientProjectSession, userFocus: RdToolWindowFocusLocation) {
    LOG.debug("[$session] Jump to tab ${userFocus.contentTabName ?: "NULL"} with path ${userFocus.path.joinToString()}")

    // The local session highlights the focus through the project's UserFocusManager, while a
    // remote session's own focus host performs the jump.
    if (session.isLocal) {
      UserFocusManager.getInstance(session.project).highlightFocus(userFocus)
    } else {
      val userFocusHost = BackendUserFocusHost.getInstance(session)
      userFocusHost.jumpTo(userFocus)
    }
  }


  fun requestFollowing(who: ClientProjectSession, whom: ClientProjectSession, force: Boolean) {
    LOG.info("[$who] Ask user " + whom.clientId + ":'" + whom.name + "' for following...")
    ClientFollowMeManager.getInstance(whom).requestFollowing(who, force)
  }


  fun requestStopFollowing(who: ClientProjectSession, whom: ClientProjectSession) {
    LOG.info("[" + who + "] Tell user " + whom.clientId + ":'" + whom.name + "' to stop following user...")
    // The target session is looked up by client id in the requester's project instead of using
    // whom directly, and that looked-up session's manager receives the request.
    val session = ClientSessionsUtil.session(who.project, whom.clientId)
    ClientFollowMeManager.getInstance(session).requestStopFollowing()
  }
}
