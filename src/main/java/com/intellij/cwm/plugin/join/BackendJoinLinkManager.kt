/*
 * Defines the project-level service for a session join link: it exposes the current link, its data
 * and session id, creates a link on the event dispatch thread with a success callback, and
 * terminates a link with a reason.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.net.URI

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface BackendJoinLinkManager {
  val existingJoinLink: URI?
  val joinLinkData: JoinLinkData?
  val currentSessionId: String?

  @RequiresEdt
  fun createJoinLink(debug: Boolean = false, onSuccess: () -> Unit)

  fun terminateExistingJoinLink(reasonData: CodeWithMeSessionTerminationReasonsData)

  companion object {
    // Resolves whatever implementation is registered as this project service.
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}
