// Stand-in for the IDE's window manager internals (com.intellij.openapi.wm.ex): the extended tool window and
// the tool window manager's listener topic.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.util.messages.Topic
import java.util.EventListener

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecorator
}

interface ToolWindowManagerListener : EventListener {
  fun toolWindowUnregistered(id: String, toolWindow: ToolWindow) {}

  fun stateChanged(toolWindowManager: ToolWindowManager) {}

  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    val TOPIC: Topic<ToolWindowManagerListener> = Topic(ToolWindowManagerListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}
