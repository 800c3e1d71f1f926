/*
 * dump writes a text report from FollowMeManager's (follower, lead) pairs. For each side it reads
 * the selected editor's file path while acting as that client. Each pair is marked when
 * FollowMeManager reports full sync between the two, and when the two paths differ.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/**
 * The editor side of following in a project: who follows whom and which file each of them has selected, so a
 * follower that shows another file than its lead can be spotted.
 */
@Service(Service.Level.PROJECT)
class BackendFollowMeEditorsHost(private val project: Project) {
  companion object {
    fun getInstance(project: Project): BackendFollowMeEditorsHost = project.service()
  }

  /**
   * Under the explicit client id, FileEditorManager answers for that client's editors; the result
   * is null when no editor is selected or that editor has no file.
   */
  private fun selectedFile(clientId: ClientId): String? = ClientId.withExplicitClientId(clientId) {
    FileEditorManager.getInstance(project).getSelectedEditor()?.getFile()?.path
  }

  /**
   * A client id missing from users is shown as "unknown user", still with its id.
   */
  private fun describe(manager: FollowMeManager, clientId: ClientId): String =
    "'${manager.users[clientId]?.name ?: "unknown user"}' (${clientId.value})"

  fun dump(): String {
    val manager = FollowMeManager.getInstance(project)
    // A snapshot list, so the count in the header line and the loop see the same pairs.
    val pairs = manager.followers.toList()
    return buildString {
      appendLine("Users: ${manager.users.size}, following pairs: ${pairs.size}")
      for ((follower, lead) in pairs) {
        val leadFile = selectedFile(lead)
        val followerFile = selectedFile(follower)
        appendLine("${describe(manager, follower)} follows ${describe(manager, lead)}" +
                   if (manager.isFullSyncBetween(follower, lead)) " (full sync)" else "")
        appendLine("  lead's file: ${leadFile ?: "none"}")
        appendLine("  follower's file: ${followerFile ?: "none"}" +
                   if (leadFile != followerFile) " (differs from the lead's)" else "")
      }
    }.trimEnd()
  }
}
