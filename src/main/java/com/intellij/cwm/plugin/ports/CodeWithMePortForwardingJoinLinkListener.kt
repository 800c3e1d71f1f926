/*
 * Passes Code With Me session start and end events to the project's port-forwarding lifetime
 * holder, which starts and stops execution watching.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.SessionEndedReason
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CodeWithMePortForwardingJoinLinkListener(val project: Project) : CodeWithMeSessionListener {
  override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
    // The `reason` and `joinLinkData` are not used; every kind of session end is handled the same
    // way.
    project.service<CodeWithMePortForwardingLifetimeHolder>().sessionEnded()
  }

  override fun sessionCreated(joinLinkData: JoinLinkData) {
    project.service<CodeWithMePortForwardingLifetimeHolder>().sessionCreated()
  }
}
