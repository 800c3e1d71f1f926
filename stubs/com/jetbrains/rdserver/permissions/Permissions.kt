// Stand-in for the remote-development server's per-client permission API (com.jetbrains.rdserver.permissions).
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.util.messages.Topic
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.nio.file.Path

data class PermissionModelData(
  private val file: FileAccessLevel,
  private val terminal: TerminalAccessLevel,
  private val run: RunAccessLevel,
  private val toolWindow: ToolWindowAccessLevel,
  private val excluded: List<Path>,
) : PermissionModel {
  override fun getExcludedFiles(): List<Path> = excluded
  override fun getFileAccess(): FileAccessLevel = file
  override fun getTerminalAccess(): TerminalAccessLevel = terminal
  override fun getRunAccess(): RunAccessLevel = run
  override fun getToolWindowAccess(): ToolWindowAccessLevel = toolWindow
}

val UserPermissionModel.clientPermissions: IProperty<PermissionModel?>
  get() = ProtocolExtensions.getOrCreate(this, ClientPermissions::class.java) { ClientPermissions() }.permissions

private class ClientPermissions {
  val permissions: IProperty<PermissionModel?> = Property(null)
}

interface SharedPermissionManagerListener {
  fun permissionsChanged() {}
}

interface ClientPermissionListener {
  fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {}

  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<ClientPermissionListener> = Topic(ClientPermissionListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

interface ClientPermissionManager {
  val terminalAccess: TerminalAccessLevel
  val runAccess: RunAccessLevel
  val toolWindowAccess: ToolWindowAccessLevel
  val fileAccess: FileAccessLevel

  fun hasStatusBarWidgetAccess(): Boolean
  fun hasFullAccess(): Boolean
  fun hasFileWriteAccess(): Boolean
  fun isVisible(virtualFile: VirtualFile): Boolean
  fun isVisible(document: Document): Boolean
  fun isWritable(virtualFile: VirtualFile): Boolean
  fun isWritable(document: Document): Boolean

  companion object {
    fun getInstance(session: ClientAppSession): ClientPermissionManager =
      session.getService(ClientPermissionManager::class.java)
      ?: if (session.isLocal) OwnerPermissionManager else error("No permission manager for $session")

    fun getInstance(session: ClientProjectSession): ClientPermissionManager = getInstance(session.appSession)

    fun getInstance(session: ClientSession): ClientPermissionManager = when (session) {
      is ClientAppSession -> getInstance(session)
      is ClientProjectSession -> getInstance(session.appSession)
      else -> error("Unknown session kind: $session")
    }
  }
}

private object OwnerPermissionManager : ClientPermissionManager {
  override val terminalAccess: TerminalAccessLevel get() = TerminalAccessLevel.FullAccess
  override val runAccess: RunAccessLevel get() = RunAccessLevel.FullAccess
  override val toolWindowAccess: ToolWindowAccessLevel get() = ToolWindowAccessLevel.FullAccess
  override val fileAccess: FileAccessLevel get() = FileAccessLevel.FullAccess
  override fun hasStatusBarWidgetAccess(): Boolean = true
  override fun hasFullAccess(): Boolean = true
  override fun hasFileWriteAccess(): Boolean = true
  override fun isVisible(virtualFile: VirtualFile): Boolean = true
  override fun isVisible(document: Document): Boolean = true
  override fun isWritable(virtualFile: VirtualFile): Boolean = true
  override fun isWritable(document: Document): Boolean = true
}

interface PermissionInteractionManager {
  fun notifyNotPermitted(text: String?, permissions: List<Permission>)
  fun notifyNotPermitted(text: String?, requiredAccessLevel: AccessRequirements)
  fun getDisabledToolwindowAccessPlaceholder(): BeEmptyText
  fun showPermissionChangeRequest(requestedPermissions: PermissionModel)

  companion object {
    fun getInstance(session: ClientProjectSession): PermissionInteractionManager =
      session.getService(PermissionInteractionManager::class.java) ?: error("No permission interaction manager for $session")

    fun showPermissionChangeRequest(session: ClientAppSession, requestedPermissions: PermissionModel) {
      for (projectSession in session.projectSessions) {
        getInstance(projectSession).showPermissionChangeRequest(requestedPermissions)
      }
    }
  }
}
