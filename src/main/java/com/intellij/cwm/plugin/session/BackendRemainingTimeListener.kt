/*
 * Connects session lifecycle callbacks to the project's remaining-time monitor. Creation starts
 * monitoring and the end of the session stops it. The join link data and the end reason are not
 * used.
 */
package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.SessionEndedReason

/**
 * Starts the remaining-time monitoring on session create and stops it on session end
 */
internal class BackendRemainingTimeListener(val project: Project) : CodeWithMeSessionListener {
  override fun sessionCreated(joinLinkData: JoinLinkData) {
    BackendNMinutesLeftNotificationMonitor.getInstance(project).startNMinutesLeftNotificationMonitoring()
  }

  override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
    BackendNMinutesLeftNotificationMonitor.getInstance(project).stopNMinutesLeftNotificationMonitoring()
  }
}
