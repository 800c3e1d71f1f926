/*
 * When a session is created, this listener starts two trackers on the EDT for the project: one for
 * tool window mirror mode and one for notifications about unsupported tool windows.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers

class ToolwindowCodeWithMeSessionListener(private val project: Project) : CodeWithMeSessionListener {
  override fun sessionCreated(joinLinkData: JoinLinkData) {
    // The coroutine is bound to the join link's lifetime. The mirror-mode tracker also gets that
    // lifetime, but the notification tracker gets only the project.
    joinLinkData.lifetime.launch(Dispatchers.EDT) {
      BackendToolwindowMirrorModeTracker(joinLinkData.lifetime, project)
      BackendToolwindowUnsupportedNotificationTracker(project)
    }
  }
}
