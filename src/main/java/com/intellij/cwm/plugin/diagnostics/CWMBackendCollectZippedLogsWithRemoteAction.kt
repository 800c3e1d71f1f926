/*
 * Collects zipped backend logs, optionally with client logs, by delegating to collectLogsBackend.
 * The report-issue action calls collectLogs directly. As a standalone action it is shown only when
 * remote sessions exist: update consults canCollectRemoteLogs, which checks the project's remote
 * sessions.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.rdserver.diagnostics.collectLogsBackend
import java.io.File

internal class CWMBackendCollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Needs a project here, so the application-level fallback in canCollectRemoteLogs never
    // applies to this check.
    e.presentation.isEnabledAndVisible = project != null && canCollectRemoteLogs(project)
  }

  override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File {
    return collectLogsBackend(project, collectClientLogs)
  }

  override fun canCollectRemoteLogs(project: Project?): Boolean {
    // without a project, fall back to the application-level remote sessions
    val remoteSessions = project?.sessions(ClientKind.REMOTE) ?: getApplication().sessions(ClientKind.REMOTE)
    // No remote sessions means no remote client to collect logs from, so the action stays hidden.
    return remoteSessions.isNotEmpty()
  }
}
