/*
 * Declares the project-level listener for Code With Me session creation and end. Both callbacks
 * default to no-ops, so an implementer overrides only the events it needs.
 */
package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.util.messages.Topic

interface CodeWithMeSessionListener {
  fun sessionCreated(joinLinkData: JoinLinkData) {}
  fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {}

  companion object {
    @Topic.ProjectLevel
    val TOPIC: Topic<CodeWithMeSessionListener> =
      Topic(CodeWithMeSessionListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}
