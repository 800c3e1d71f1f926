// Stand-in for the remote-development server's per-client permission API (com.jetbrains.rdserver.permissions).
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import java.nio.file.Path

data class PermissionModelData(
  private val file: FileAccessLevel,
  private val terminal: TerminalAccessLevel,
  private val run: RunAccessLevel,
  private val toolWindow: ToolWindowAccessLevel,
  private val excluded: List<Path>,
) : PermissionModel {
  override fun getExcludedFiles() = excluded
  override fun getFileAccess() = file
  override fun getTerminalAccess() = terminal
  override fun getRunAccess() = run
  override fun getToolWindowAccess() = toolWindow
}

interface SharedPermissionManagerListener {
  fun permissionsChanged() {}
}

interface ClientPermissionListener {
  fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {}

  companion object {
    @Topic.AppLevel
    val TOPIC = Topic(ClientPermissionListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

// The defaults are the rights of the host's own sessions: everything.
interface ClientPermissionManager {
  val terminalAccess get() = TerminalAccessLevel.FullAccess
  val runAccess get() = RunAccessLevel.FullAccess
  val toolWindowAccess get() = ToolWindowAccessLevel.FullAccess
  val fileAccess get() = FileAccessLevel.FullAccess

  fun hasStatusBarWidgetAccess() = true
  fun hasFullAccess() = true
  fun hasFileWriteAccess() = true
  fun isVisible(virtualFile: VirtualFile) = true
  fun isVisible(document: Document) = true
  fun isWritable(virtualFile: VirtualFile) = true
  fun isWritable(document: Document) = true

  companion object {
    private val owner = object : ClientPermissionManager {}

    fun getInstance(session: ClientAppSession): ClientPermissionManager =
      session.getService(ClientPermissionManager::class.java) ?: if (session.isLocal) owner else error("No permission manager for $session")

    fun getInstance(session: ClientProjectSession) = getInstance(session.appSession)
  }
}

interface PermissionInteractionManager {
  fun notifyNotPermitted(text: String?, permissions: List<Permission>)
  fun notifyNotPermitted(text: String?, requiredAccessLevel: AccessRequirements)
  fun getDisabledToolwindowAccessPlaceholder(): BeEmptyText
  fun showPermissionChangeRequest(requestedPermissions: PermissionModel)

  companion object {
    fun getInstance(session: ClientProjectSession): PermissionInteractionManager =
      session.getService(PermissionInteractionManager::class.java) ?: error("No permission interaction manager for $session")

    fun showPermissionChangeRequest(session: ClientAppSession, requestedPermissions: PermissionModel) =
      session.projectSessions.forEach { getInstance(it).showPermissionChangeRequest(requestedPermissions) }
  }
}
