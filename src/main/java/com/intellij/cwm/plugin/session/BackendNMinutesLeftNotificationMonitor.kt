/*
 * Shows a notification when a free session's remaining time falls to the configured warning
 * threshold. Starting replaces the monitoring lifetime with a new one nested in the service
 * lifetime and watches the session status. Stopping terminates that lifetime, which drops both
 * subscriptions.
 */
package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class BackendNMinutesLeftNotificationMonitor(val project: Project, val coroutineScope: CoroutineScope) : LifetimedService() {
  companion object {
    fun getInstance(project: Project): BackendNMinutesLeftNotificationMonitor = project.service()
  }

  private var monitoringLifetime: LifetimeDefinition = serviceLifetime.createNested()

  fun startNMinutesLeftNotificationMonitoring() {
    monitoringLifetime = serviceLifetime.createNested()
    val statusService = CwmConnectionStatusService.getInstance()
    // view gives each status value its own lifetime, which ends when the status changes, so the
    // remaining-time subscription lives only while the session stays FREE_SESSION.
    statusService.sessionStatus.view(monitoringLifetime) { lifetime, status ->
      if (status == CWMSessionStatus.FREE_SESSION) {
        statusService.freeSessionRemainingTimeMs.advise(lifetime) { freeSessionRemainingTimeMs ->
          if (freeSessionRemainingTimeMs != null
              && TimeUnit.MILLISECONDS.toMinutes(freeSessionRemainingTimeMs) <= statusService.freeSessionMinutesBeforeWarning) {
            CWMHostNotifications.showNMinutesLeftNotifications(project)
          }
        }
      }
    }
  }

  fun stopNMinutesLeftNotificationMonitoring() {
    monitoringLifetime.terminate()
  }
}
