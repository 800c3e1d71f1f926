package com.intellij.cwm.plugin.common.permissions

import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.platform.ide.core.permissions.impl.IdePermission
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/**
 * The access a guest has to ask for to be allowed a set of permissions.
 */
sealed interface AccessLevel

/** A level the guest can request from the host. */
class AccessLevelImpl(val level: PermissionsRequestLevel) : AccessLevel {
  override fun toString(): String = "AccessLevelImpl($level)"
}

/** Some permission is not known, so no request level covers it. */
object UnknownAccessLevel : AccessLevel {
  override fun toString(): String = "UnknownAccessLevel"
}

/**
 * The level each IDE permission needs: reading asks for the read-only level of its kind, changing asks for full access.
 */
fun IdePermission.toLevel(): Enum<*> = when (this) {
  // The when has no else branch, so every IdePermission constant must be mapped here.
  IdePermission.FILE_READ -> FileAccessLevel.Readonly
  IdePermission.FILE_WRITE -> FileAccessLevel.FullAccess
  IdePermission.TERMINAL_READ -> TerminalAccessLevel.Readonly
  IdePermission.TERMINAL_WRITE -> TerminalAccessLevel.FullAccess
  IdePermission.RUN_READ -> RunAccessLevel.Readonly
  IdePermission.RUN_EXECUTE -> RunAccessLevel.FullAccess
  IdePermission.TOOL_WINDOW_READ -> ToolWindowAccessLevel.Readonly
  IdePermission.TOOL_WINDOW_WRITE -> ToolWindowAccessLevel.FullAccess
}

/**
 * The smallest request level that grants every permission of the list: editing files when that preset covers all of
 * them, full access otherwise. An empty list or an unknown permission gives [UnknownAccessLevel].
 */
fun List<Permission>.getAccessLevel(): AccessLevel {
  // An empty list names no permission, so no level can be picked.
  if (isEmpty()) return UnknownAccessLevel
  val editFiles = PermissionsMode.EditFiles
  var coveredByEditFiles = true
  for (permission in this) {
    // A permission that isn't an IdePermission gives null and ends the whole check in else. Levels
    // are compared by declaration order of their enum.
    val covered = when (val level = (permission as? IdePermission)?.toLevel()) {
      is FileAccessLevel -> level <= editFiles.fileAccess!!
      is TerminalAccessLevel -> level <= editFiles.terminalAccess!!
      is RunAccessLevel -> level <= editFiles.runAccess!!
      is ToolWindowAccessLevel -> level <= editFiles.toolWindowAccess!!
      else -> return UnknownAccessLevel
    }
    // The loop goes on after a miss, because a later unknown permission must still give
    // UnknownAccessLevel.
    if (!covered) coveredByEditFiles = false
  }
  // If even one permission goes beyond the EditFiles preset, the result is FULL_ACCESS.
  return AccessLevelImpl(if (coveredByEditFiles) PermissionsRequestLevel.EDIT_FILES else PermissionsRequestLevel.FULL_ACCESS)
}
