package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Knows where the users of a project are: which clients have a file active, and the tool window the followed
 * user has active.
 */
abstract class CWMUserFocusHost(project: Project) {
  companion object {
    /**
     * One instance per project.
     */
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }

  /** Clients whose active file is [file], or the file of [editor] when [file] is null. */
  abstract fun getActiveClients(editor: Editor, file: VirtualFile?): List<ClientId>

  /** The id of the tool window active for the user the local user follows, if any. */
  abstract fun getLeadActiveToolWindowId(): String?
}
