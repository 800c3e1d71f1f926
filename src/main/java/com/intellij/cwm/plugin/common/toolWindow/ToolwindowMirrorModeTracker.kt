package com.intellij.cwm.plugin.common.toolWindow

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI

/**
 * Tracks the tool windows that all users see the same content of (mirrored), and marks such a window with a header
 * while more than one user has it open.
 */
abstract class ToolwindowMirrorModeTracker(protected val project: Project) {
  /** Works out again which mirrored windows are shared and updates them. */
  abstract fun updateMirroredWindows()

  /** Shows the shared-window header on [window] when [isSharedAccess], and removes it otherwise. */
  protected fun updateWindowNotification(window: ToolWindow, isSharedAccess: Boolean) {
    // A window whose content isn't created yet gets no header.
    if (window.contentManagerIfCreated == null) return
    // Only windows with an InternalDecoratorImpl can carry the header. Other windows are left
    // unchanged.
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    val header = decorator.headerComponent
    if (isSharedAccess) {
      // a header another source put there is left alone
      if (header == null) {
        decorator.headerComponent = SharedWindowNotification().apply {
          text = CodeWithMeCommonBundle.message("toolwindow.shared.access.content")
        }
      }
    }
    else if (header is SharedWindowNotification) {
      decorator.headerComponent = null
    }
  }

  private class SharedWindowNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
