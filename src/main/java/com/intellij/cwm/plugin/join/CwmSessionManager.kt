/*
 * Declares the per-project contract for checking the guest limit and disconnecting a client
 * session; getInstance resolves the implementation registered as a project service.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface CwmSessionManager {
  fun isAtConcurrentGuestLimit(project: Project): Boolean

  fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData)

  companion object {
    fun getInstance(project: Project): CwmSessionManager = project.service()
  }
}
