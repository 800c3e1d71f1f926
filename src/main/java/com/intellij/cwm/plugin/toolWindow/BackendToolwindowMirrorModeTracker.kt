/*
 * Decides, for each mirror-like tool window, whether more than one party has it open, and passes
 * that shared flag to every backend tool window host and to the host window's notification. A
 * recount is triggered by tool window state changes in the project, changes to the user list and
 * permission changes of any client, each deferred to the event queue. One pass also runs at
 * construction. The message bus subscriptions hang off a disposable nested in the given lifetime,
 * so they end with it.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.cwm.plugin.common.toolWindow.ToolwindowMirrorModeTracker
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowHost
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

internal class BackendToolwindowMirrorModeTracker(lifetime: Lifetime, project: Project) : ToolwindowMirrorModeTracker(project) {
  init {
    val disposable = lifetime.createNestedDisposable()
    project.messageBus.connect(disposable).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun stateChanged(toolWindowManager: ToolWindowManager) {
        invokeLater { updateMirroredWindows() }
      }
    })

    UserManager.getInstance(project).users.change.advise(lifetime) {
      invokeLater { updateMirroredWindows() }
    }

    getApplication().messageBus.connect(disposable).subscribe(ClientPermissionListener.TOPIC, object : ClientPermissionListener {
      override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {
        invokeLater { updateMirroredWindows() }
      }
    })

    // This first pass runs synchronously in the constructor, so the current state is applied
    // before any event arrives.
    updateMirroredWindows()
  }

  override fun updateMirroredWindows() {
    if (project.isDisposed) return
    val toolWindowManager = ToolWindowManager.getInstance(project)

    for (id in toolWindowManager.toolWindowIds) {
      // The mode is taken for the current session. Windows that are not mirror-like are left
      // untouched, and their hosts keep whatever flag they had.
      val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, ClientSessionsUtil.getCurrentSession(project))
      if (mode.isMirrorLike) {
        // Counts the host's window if it is visible, plus each client whose state for this id is
        // not Hidden and whose tool window access is not Disabled. For example, a visible host
        // window and one open client give 2, so access is shared; a single open client alone gives
        // 1, so it is not.
        var openCounter = 0

        val hostWindow = toolWindowManager.getToolWindow(id)
        if (hostWindow?.isVisible == true) openCounter++

        BackendToolWindowHost.getAllInstances(project).forEach {
          val clientWindowState = it.getToolWindowState(id)
          val access = ClientPermissionManager.getInstance(it.session).toolWindowAccess
          if (clientWindowState != BeToolWindowState.Hidden && access != ToolWindowAccessLevel.Disabled) {
            openCounter++
          }
        }
        val isSharedAccess = openCounter > 1

        // Every host gets the same flag, false included, so a window that stops being shared is
        // reset on all hosts.
        BackendToolWindowHost.getAllInstances(project).forEach {
          it.setSharedAccess(id, isSharedAccess)
        }

        if (hostWindow != null) {
          updateWindowNotification(hostWindow, isSharedAccess)
        }
      }
    }
  }
}
