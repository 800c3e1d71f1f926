// Stand-in for the IDE's tool window decorator (com.intellij.toolWindow): the panel holding a tool window's
// header and content.
package com.intellij.toolWindow

import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.EditorNotificationPanel
import java.awt.BorderLayout
import javax.swing.JComponent

class InternalDecoratorImpl(override val toolWindow: ToolWindow) : InternalDecorator() {
  var headerComponent: JComponent? = null
    set(value) {
      field?.let { remove(it) }
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
      HeadlessUi.record("tool window", "${toolWindow.id} header: ${(value as? EditorNotificationPanel)?.text ?: "(none)"}", this)
    }
}
