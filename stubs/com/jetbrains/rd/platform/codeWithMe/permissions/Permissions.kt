// Stand-in for the remote-development permission levels and presets (com.jetbrains.rd.platform.codeWithMe.permissions).
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.icons.AllIcons
import com.jetbrains.codeWithMe.model.PermissionsLevelModel
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import javax.swing.Icon

enum class FileAccessLevel {
  Readonly, FullAccess;

  fun toFusValue(): String = fusValue(name)
}

enum class TerminalAccessLevel {
  Disabled, Readonly, FullAccess;

  fun toFusValue(): String = fusValue(name)
}

enum class RunAccessLevel {
  Disabled, Readonly, FullAccess;

  fun toFusValue(): String = fusValue(name)
}

enum class ToolWindowAccessLevel {
  Disabled, Readonly, FullAccess;

  fun toFusValue(): String = fusValue(name)
}

enum class PermissionsMode(
  val fileAccess: FileAccessLevel?,
  val terminalAccess: TerminalAccessLevel?,
  val runAccess: RunAccessLevel?,
  val toolWindowAccess: ToolWindowAccessLevel?,
  private val titleKey: String,
) {
  Readonly(FileAccessLevel.Readonly, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled, ToolWindowAccessLevel.Readonly,
           "permissions.mode.readonly"),
  EditFiles(FileAccessLevel.FullAccess, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled, ToolWindowAccessLevel.Readonly,
            "permissions.mode.edit.files"),
  FullAccess(FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess, RunAccessLevel.FullAccess, ToolWindowAccessLevel.FullAccess,
             "permissions.mode.full.access"),
  Custom(null, null, null, null, "permissions.mode.custom");

  val title: String
    get() = PlatformSplitBundle.message(titleKey)

  val icon: Icon
    get() = when (this) {
      Readonly -> AllIcons.CodeWithMe.CwmPermissionsDenied
      FullAccess -> AllIcons.CodeWithMe.CwmPermissionsGranted
      else -> AllIcons.CodeWithMe.CwmPermissions
    }

  fun toFusValue(): String = fusValue(name)
}

enum class PermissionsRequestLevel {
  EDIT_FILES, FULL_ACCESS;

  fun toFusValue(): String = fusValue(name)
}

fun PermissionsRequestLevel.toModel(): PermissionsLevelModel = when (this) {
  PermissionsRequestLevel.EDIT_FILES -> PermissionsLevelModel.EDIT_FILES
  PermissionsRequestLevel.FULL_ACCESS -> PermissionsLevelModel.FULL_ACCESS
}

private fun fusValue(name: String): String = name.replace("_", "").lowercase()
