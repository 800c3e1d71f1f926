/*
 * Implements a guest's ClientPermissionManager by forwarding each query, tagged with the session's
 * clientId, to the CwmSharedPermissionManager of a project the guest has open. The private
 * permissions helper picks that manager, or returns null when the session has no project session.
 * Each member then falls back to a restrictive default: Disabled levels, Readonly file access and
 * false for every check.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.permissions.ClientPermissionManager

internal class GuestPermissionManager(val session: ClientAppSession) : ClientPermissionManager, LifetimedService() {
  override val terminalAccess: TerminalAccessLevel
    get() = permissions { it.getTerminalAccess(session.clientId) } ?: TerminalAccessLevel.Disabled
  override val runAccess: RunAccessLevel
    get() = permissions { it.getRunAccess(session.clientId) } ?: RunAccessLevel.Disabled
  override val toolWindowAccess: ToolWindowAccessLevel
    get() = permissions { it.getToolWindowAccess(session.clientId) } ?: ToolWindowAccessLevel.Disabled
  override val fileAccess: FileAccessLevel
    get() = permissions { it.getFileAccess(session.clientId) } ?: FileAccessLevel.Readonly

  override fun hasStatusBarWidgetAccess(): Boolean =
    permissions { it.hasStatusBarWidgetAccess(session.clientId) } ?: false

  override fun hasFullAccess(): Boolean =
    permissions { it.hasFullAccess(session.clientId) } ?: false

  override fun hasFileWriteAccess(): Boolean =
    permissions { it.hasFileWriteAccess(session.clientId) } ?: false

  override fun isVisible(virtualFile: VirtualFile): Boolean =
    permissions { it.isVisible(session.clientId, virtualFile) } ?: false

  override fun isVisible(document: Document): Boolean =
    permissions { it.isVisible(session.clientId, document) } ?: false

  override fun isWritable(virtualFile: VirtualFile): Boolean =
    permissions { it.isWritable(session.clientId, virtualFile) } ?: false

  override fun isWritable(document: Document): Boolean =
    permissions { it.isWritable(session.clientId, document) } ?: false

  // A guest's permissions are read from the shared manager of its first project session.
  private inline fun <T> permissions(block: (CwmSharedPermissionManager) -> T): T? {
    // The loop body returns on its first pass, so at most one project session is consulted. An
    // empty list falls through to the error below.
    for (projectSession in session.projectSessions) {
      val permissionManager = CwmSharedPermissionManager.getInstance(projectSession.project)
      return block(permissionManager)
    }
    // This is logged but not thrown: callers receive null and apply their own defaults.
    logger.error("Accessing client permissions without actual data. ClientId: ${session.clientId}")
    return null
  }
}

/**
 * It is declared at file level and internal, so the whole module can reach it. Inside
 * GuestIdePermissionManager, the companion's own logger is the one resolved instead.
 */
internal val logger = logger<GuestPermissionManager>()
