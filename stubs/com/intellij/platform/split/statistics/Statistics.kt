// Stand-in for the split-mode usage statistics (com.intellij.platform.split.statistics): events are recorded and printed.
package com.intellij.platform.split.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

data class PermissionStatisticsData(
  val mode: String,
  val fileAccess: String,
  val terminalAccess: String,
  val runAccess: String,
  val toolWindowAccess: String,
) {
  enum class PermissionsRequestResult { Approved, Declined, Ignored }
}

object CodeWithMeLifecycleUsagesCollector {
  val events = CopyOnWriteArrayList<String>()

  private fun record(event: String) {
    events.add(event)
    println("[statistics] $event")
  }

  object CodeWithMeLifecycleLogger {
    fun onPermissionsRequestFinished(sessionId: String, clientId: ClientId, requestedLevel: String,
                                     result: PermissionStatisticsData.PermissionsRequestResult) =
      record("permissions.request.finished session=$sessionId client=${clientId.value} level=$requestedLevel result=$result")

    fun onPermissionsChanged(sessionId: String, clientId: ClientId, old: PermissionStatisticsData, new: PermissionStatisticsData) =
      record("permissions.changed session=$sessionId client=${clientId.value} old=$old new=$new")

    fun onTelephonyEnabledFromAction(project: Project?, enabled: Boolean) =
      record("telephony.enabled.from.action project=${project?.name} enabled=$enabled")

    fun onPortForwarded(sessionId: String) = record("port.forwarded session=$sessionId")

    fun onPortRemoved(sessionId: String) = record("port.removed session=$sessionId")
  }
}
