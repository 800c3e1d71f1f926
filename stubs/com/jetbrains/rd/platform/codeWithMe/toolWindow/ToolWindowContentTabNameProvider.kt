// Stand-in for the remote-development platform's tool window tab naming (com.jetbrains.rd.platform.codeWithMe.toolWindow).
package com.jetbrains.rd.platform.codeWithMe.toolWindow

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content

interface ToolWindowContentTabNameProvider {
  fun getContentName(project: Project, toolWindowId: String, content: Content): String?

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowContentTabNameProvider>("com.jetbrains.rd.platform.toolWindowContentTabNameProvider")

    fun getContentName(project: Project, toolWindowId: String, content: Content): String? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getContentName(project, toolWindowId, content) } ?: content.displayName
  }
}
