// Stand-in for the remote-development platform's "collect logs" action base (com.jetbrains.rd.platform.codeWithMe.diagnostics).
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.ide.CoreUiCoroutineScopeHolder
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import java.io.File
import kotlinx.coroutines.launch

abstract class CollectZippedLogsWithRemoteActionBase : AnAction() {
  abstract suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File

  abstract fun canCollectRemoteLogs(project: Project?): Boolean

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    val withClients = canCollectRemoteLogs(project)
    service<CoreUiCoroutineScopeHolder>().coroutineScope.launch {
      val file = if (project == null) collectLogs(null, withClients)
      else withBackgroundProgress(project, PlatformSplitBundle.message("progress.collecting.logs"), true) {
        collectLogs(project, withClients)
      }
      HeadlessUi.record("logs", PlatformSplitBundle.message("logs.collected", file.absolutePath), file)
    }
  }
}
