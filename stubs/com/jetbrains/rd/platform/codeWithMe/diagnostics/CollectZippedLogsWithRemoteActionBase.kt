// Stand-in for the remote-development platform's "collect logs" action base (com.jetbrains.rd.platform.codeWithMe.diagnostics).
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.components.*
import com.intellij.openapi.project.*
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.ide.*
import com.intellij.platform.ide.progress.*
import com.jetbrains.rd.platform.codeWithMe.*
import kotlinx.coroutines.launch
import java.io.*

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
