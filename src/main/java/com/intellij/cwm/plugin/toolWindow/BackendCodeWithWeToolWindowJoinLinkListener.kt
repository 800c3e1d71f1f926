/*
 * Keeps a code-with-me tool window registered in the project only while a session exists: on
 * session creation it registers the window from the factory's task and hides it, and on session
 * end it looks the window up by that task's id and removes it. Both handlers defer their work to
 * the application event queue.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.util.getApplication

internal class BackendCodeWithWeToolWindowJoinLinkListener(private val project: Project) : CodeWithMeSessionListener {
    override fun sessionCreated(joinLinkData: JoinLinkData) {
        getApplication().invokeLater {
            // The project may have closed before the queued block runs, so nothing is registered
            // into a disposed project.
            if (project.isDisposed) return@invokeLater
            val toolWindowTask = CodeWithMeToolWindowFactory.getToolWindowTask()
            val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(toolWindowTask)
            // Hidden right after registration, so a new session adds the window without opening
            // it.
            toolWindow.hide()
        }
    }

    override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
        getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater

            val toolWindow = ToolWindowManager.getInstance(project)
                .getToolWindow(CodeWithMeToolWindowFactory.getToolWindowTask().id)
            if (toolWindow == null) {
                logger.warn("tool window with id ${CodeWithMeToolWindowFactory.getToolWindowTask().id} not found on session end")
            }
            else {
                // A failing removal is logged and not rethrown, so the exception does not escape
                // the queued block.
                try {
                    toolWindow.remove()
                }
                catch (e: Throwable) {
                    logger.warn("Failed to unregister tool window: ${e.message}")
                }
            }
        }
    }

    companion object {
        val logger: Logger = Logger.getInstance(BackendCodeWithWeToolWindowJoinLinkListener::class.java)
    }
}
