/*
 * Shows a warning banner in the header of tool windows whose backend mode is unsupported while the
 * session has followers, and removes it when followers go away. Banners are added either when a
 * tool window is shown while followers exist, or for all windows at once when followers first
 * appear. Closing a banner marks its decorator with KEY so it is not added again, and those marks
 * are cleared when the session is disabled. The isShown flag stops the bulk add and the bulk
 * remove from repeating on each follower change.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

internal class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  private fun hasFollowers() : Boolean = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(window: ToolWindow) {
    // Windows whose content manager has not been created get no banner here.
    if (window.contentManagerIfCreated == null) return

    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A decorator marked by an earlier close of the banner is skipped until the mark is removed.
    if (ClientProperty.get(decorator, KEY) == true) return

    // An existing header component is never replaced; the banner is set only when the header slot
    // is empty.
    if (decorator.headerComponent == null) {
      val notification = MyNotification()
      notification.text = CodeWithMeBackendBundle.message("toolwindow.host.message.not.implemented.content")
      notification.toolTipText = CodeWithMeBackendBundle.message("toolwindow.host.message.not.implemented.content")
      notification.setCloseAction {
        // The mark and reset apply only if the header still holds this banner type, so closing
        // after another component took the slot changes nothing.
        if(decorator.headerComponent is MyNotification) {
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
      decorator.headerComponent = notification
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return

    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    // Only a header of this banner type is cleared, so other header components stay in place.
    if (decorator.headerComponent is MyNotification) {
      decorator.headerComponent = null
    }
  }

  private class MyNotification: EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    val KEY: Key<Boolean> = Key.create("skipNotImplementedNotification")
  }

  init {
    val connection = project.messageBus.connect()
    // The local client's project session is required here; the !! throws if there is none.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Records whether the bulk add has run, so further follower changes while followers remain do
    // not rescan every window.
    var isShown: Boolean = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      if (hasFollowers && !isShown) {
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val window = toolWindowManager.getToolWindow(id) ?: continue
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (mode.isUnsupported) {
            addNotification(window)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val window = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(window)
        }
      }
    }

    // when the session is disabled, drop the "skipNotImplementedNotification" flags
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val window = toolWindowManager.getToolWindow(id) ?: continue
        // Windows without a created content manager are skipped, matching the condition under
        // which banners are added.
        if (window.contentManagerIfCreated == null) continue

        val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(decorator, KEY)
      }
    }
  }
}
