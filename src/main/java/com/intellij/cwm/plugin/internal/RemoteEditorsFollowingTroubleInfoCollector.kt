/*
 * Adds a troubleshooting section to collected diagnostics: a fixed header followed by the dump of
 * the project's backend editor-following host, with toString giving the section's display name.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.following.BackendFollowMeEditorsHost
import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.TroubleInfoCollector

internal class RemoteEditorsFollowingTroubleInfoCollector : TroubleInfoCollector {
  override fun collectInfo(project: Project): String = StringBuilder().apply {
    val editorFollowMeHost = BackendFollowMeEditorsHost.getInstance(project)

    appendLine("=== EDITORS FOLLOWING ===")
    appendLine(editorFollowMeHost.dump())
  }.toString()
  override fun toString(): String = "Editors Following"
}
