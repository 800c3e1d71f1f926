/*
 * Keeps a guest's protocol-side userPermissionModel in step with server permissions. It writes the
 * model once before the guest's project session starts, and again on every permission change. Both
 * paths overwrite the same app-session model, so the latest write wins.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.PermissionModel

internal class GuestPermissionListener : ClientPermissionListener, RemoteClientSessionListener {
  override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {
    val userPermissionModel = session.protocol.userPermissionModel
    new.writeTo(userPermissionModel)
  }

  override fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    // Only guests get their model pushed here; other sessions are skipped.
    if (!session.isGuest) return

    val permissionManager = CwmSharedPermissionManager.getInstance(session.project)
    val permissionModel = permissionManager.getClientPermissionModel(session)

    val appSession = session.appSession
    // The model lives on the app session's protocol, which all its project sessions share. The
    // assertion only logs if a guest has more than one.
    thisLogger().assertTrue(appSession.projectSessions.size == 1,
                            "There is more than 1 project for a guest: ${session.clientId}")
    val userPermissionModel = appSession.protocol.userPermissionModel
    permissionModel.writeTo(userPermissionModel)
  }
}
