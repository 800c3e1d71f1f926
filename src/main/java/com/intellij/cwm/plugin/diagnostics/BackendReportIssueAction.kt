/*
 * Reports an issue from the backend. The user first confirms a warning about sensitive data in
 * logs. Then, in a coroutine on the core UI scope under a cancellable background progress, it
 * collects zipped logs including client logs, uploads them and opens a prefilled new-issue page in
 * the browser. Each step needs the result of the one before it, so they run in that order.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.ide.BrowserUtil
import com.intellij.ide.IdeBundle
import com.intellij.ide.actions.SendFeedbackAction
import com.intellij.ide.logsUploader.LogUploader
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.platform.ide.CoreUiCoroutineScopeHolder
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportProgress
import com.intellij.util.io.URLUtil
import kotlinx.coroutines.launch

internal class BackendReportIssueAction : AnAction(), CWMBaseAction, DumbAware {

  /**
   * update only reads the project and sets presentation flags, so it runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Disabled and hidden without a project, because actionPerformed returns early when there is
    // none.
    e.presentation.isEnabledAndVisible = e.project != null
    e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // The confirmation dialog runs under the local client's id.
    val result = ClientId.withExplicitClientId(ClientId.localId) {
      Messages.showYesNoDialog(
        project,
        IdeBundle.message("collect.logs.sensitive.text"),
        IdeBundle.message("collect.logs.sensitive.title"),
        Messages.getWarningIcon())
    }

    // Any answer other than Yes, including closing the dialog, stops before any logs are collected
    // or uploaded.
    if (result != Messages.YES) return

    val scopeHolder = service<CoreUiCoroutineScopeHolder>()
    scopeHolder.coroutineScope.launch {
      withBackgroundProgress(project, IdeBundle.message("collect.logs.progress.title"), true) {
        reportProgress { reporter ->
          val file = reporter.indeterminateStep {
            // Reuses the log action's collection with collectClientLogs set to true, so the
            // archive also asks for logs from connected clients.
            CWMBackendCollectZippedLogsWithRemoteAction().collectLogs(project, true)
          }

          val uploadedLogsId = reporter.indeterminateStep(CodeWithMeBackendBundle.message("progress.text.uploading.logs")) {
            LogUploader.uploadFile(file.toPath())
          }
          // The upload id is turned into a browse URL, which is both logged and embedded in the
          // issue description.
          val uploadedLogsUrl = LogUploader.getBrowseUrl(uploadedLogsId)
          logger.info("Uploaded logs to $uploadedLogsUrl")

          val feedbackDescription = SendFeedbackAction.getDescription(project)

          // The description is two blank lines, then the log link, then the trimmed feedback
          // description built for this project.
          val description = "\n\nLogs (visible to Examplesoft only): $uploadedLogsUrl\n\n" +
                            feedbackDescription.trim()

          val encodedDescription = URLUtil.encodeURIComponent(description)
          // Encoding first keeps spaces, newlines and '&' in the description from breaking the
          // query string once it replaces the $DESCR placeholder.
          val navigateToUrl = YT_URL_TEMPLATE.replace("\$DESCR", encodedDescription)

          // A '$' left in the URL is only logged as an error; the browser is still opened with
          // that URL.
          if (navigateToUrl.contains("$")) {
            logger.error("Some values were not substituted: $navigateToUrl")
          }

          logger.info("Prepared a YouTrack URL for reporting issue: $navigateToUrl")
          BrowserUtil.browse(navigateToUrl, project)
        }
      }
    }
  }
}

private const val YT_URL_TEMPLATE = "https://issues.example/newissue?project=CWM&clearDraft=true&description=\$DESCR"
private val logger = Logger.getInstance(BackendReportIssueAction::class.java)
