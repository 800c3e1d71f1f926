// Stand-in for the IDE's built-in permissions and their per-client checker (com.intellij.platform.ide.core.permissions.impl).
package com.intellij.platform.ide.core.permissions.impl

import com.intellij.platform.ide.core.permissions.Permission

enum class IdePermission : Permission {
  FILE_READ, FILE_WRITE, TERMINAL_READ, TERMINAL_WRITE, RUN_READ, RUN_EXECUTE, TOOL_WINDOW_READ, TOOL_WINDOW_WRITE
}

interface IdePermissionManager {
  fun isGranted(permission: IdePermission): Boolean
}
