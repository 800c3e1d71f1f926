/*
 * Reports which clients use a given tab of a tool window: it resolves the content's tab name for
 * that tool window, asks the backend tool window manager for the active clients of that window and
 * name, and returns their client ids.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.tabection.CWMContentTabActionProvider
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import com.jetbrains.rd.platform.codeWithMe.toolWindow.ToolWindowContentTabNameProvider
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager

internal class BackendContentTabActionProvider: CWMContentTabActionProvider() {

  override fun getUsersFor(project: Project, toolWindowId: String, content: Content): List<ClientId> {
    val name = ToolWindowContentTabNameProvider.getContentName(project, toolWindowId, content)
    return BackendServerToolWindowManager.getInstance(project)
      .getActiveClients(toolWindowId, name)
      .map { it.clientId }
  }
}
