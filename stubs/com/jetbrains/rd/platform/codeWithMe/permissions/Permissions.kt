// Stand-in for the remote-development permission levels and presets (com.jetbrains.rd.platform.codeWithMe.permissions).
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.icons.AllIcons
import com.jetbrains.codeWithMe.model.PermissionsLevelModel
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle

interface FusValueProvider {
  val name: String

  fun toFusValue() = name.replace("_", "").lowercase()
}

enum class FileAccessLevel : FusValueProvider { Readonly, FullAccess }

enum class TerminalAccessLevel : FusValueProvider { Disabled, Readonly, FullAccess }

enum class RunAccessLevel : FusValueProvider { Disabled, Readonly, FullAccess }

enum class ToolWindowAccessLevel : FusValueProvider { Disabled, Readonly, FullAccess }

enum class PermissionsMode(
  val fileAccess: FileAccessLevel?,
  val terminalAccess: TerminalAccessLevel?,
  val runAccess: RunAccessLevel?,
  val toolWindowAccess: ToolWindowAccessLevel?,
  private val titleKey: String,
) : FusValueProvider {
  Readonly(FileAccessLevel.Readonly, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled, ToolWindowAccessLevel.Readonly,
           "permissions.mode.readonly"),
  EditFiles(FileAccessLevel.FullAccess, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled, ToolWindowAccessLevel.Readonly,
            "permissions.mode.edit.files"),
  FullAccess(FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess, RunAccessLevel.FullAccess, ToolWindowAccessLevel.FullAccess,
             "permissions.mode.full.access"),
  Custom(null, null, null, null, "permissions.mode.custom");

  val title get() = PlatformSplitBundle.message(titleKey)

  val icon get() = when (this) {
    Readonly -> AllIcons.CodeWithMe.CwmPermissionsDenied
    FullAccess -> AllIcons.CodeWithMe.CwmPermissionsGranted
    else -> AllIcons.CodeWithMe.CwmPermissions
  }
}

enum class PermissionsRequestLevel : FusValueProvider { EDIT_FILES, FULL_ACCESS }

fun PermissionsRequestLevel.toModel() = PermissionsLevelModel.valueOf(name)
