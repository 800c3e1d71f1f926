/*
 * Answers IDE permission checks for whichever client session is current, by turning each
 * IdePermission into an access level and comparing it with the level that session's
 * ClientPermissionManager grants. Permissions that map to no known level kind are logged and
 * denied.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.common.permissions.toLevel
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.ide.core.permissions.impl.IdePermission
import com.intellij.platform.ide.core.permissions.impl.IdePermissionManager
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.ClientPermissionManager

internal class GuestIdePermissionManager : IdePermissionManager {
  override fun isGranted(permission: IdePermission): Boolean {
    // The manager is looked up for the session current on the application, so the same permission
    // can get different answers depending on the calling client.
    val permissionManager = ClientPermissionManager.getInstance(ClientSessionsUtil.getCurrentSession(application))
    // Each branch uses the ordering of its level type, so any granted level at or above the
    // required one passes.
    return when (val level = permission.toLevel()) {
      is TerminalAccessLevel -> permissionManager.terminalAccess >= level
      is RunAccessLevel -> permissionManager.runAccess >= level
      is ToolWindowAccessLevel -> permissionManager.toolWindowAccess >= level
      is FileAccessLevel -> permissionManager.fileAccess >= level
      else -> {
        // Unknown level kinds are treated as not granted rather than thrown.
        logger.warn("Trying to check unknown IdePermission: $permission")
        false
      }
    }
  }

  companion object {
    private val logger = logger<GuestIdePermissionManager>()
  }
}
