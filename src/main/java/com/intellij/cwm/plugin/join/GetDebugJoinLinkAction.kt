/*
 * Join-link action variant that requests a debug link under its own menu text.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.project.DumbAware

class GetDebugJoinLinkAction : GetJoinLinkAction(), DumbAware {
  override val actionText = "Start Debug Session..."

  override val isDebugLink = true
}
