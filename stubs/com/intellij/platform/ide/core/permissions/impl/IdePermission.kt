// Stand-in for the IDE's built-in permissions and their per-client checker (com.intellij.platform.ide.core.permissions.impl).
package com.intellij.platform.ide.core.permissions.impl

import com.intellij.platform.ide.core.permissions.Permission

enum class IdePermission(override val id: String) : Permission {
  FILE_READ("file.read"),
  FILE_WRITE("file.write"),
  TERMINAL_READ("terminal.read"),
  TERMINAL_WRITE("terminal.write"),
  RUN_READ("run.read"),
  RUN_EXECUTE("run.execute"),
  TOOL_WINDOW_READ("toolWindow.read"),
  TOOL_WINDOW_WRITE("toolWindow.write"),
}

interface IdePermissionManager {
  fun isGranted(permission: IdePermission): Boolean
}
