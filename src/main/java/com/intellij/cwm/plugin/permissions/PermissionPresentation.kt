package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

@JvmName("presentFileAccessLevel")
fun FileAccessLevel.present(): String = when (this) {
  FileAccessLevel.Readonly -> CodeWithMeBackendBundle.message("permission.level.readonly")
  FileAccessLevel.FullAccess -> CodeWithMeBackendBundle.message("permission.level.file.edit")
}

@JvmName("presentTerminalAccessLevel")
fun TerminalAccessLevel.present(): String = when (this) {
  TerminalAccessLevel.Disabled -> CodeWithMeBackendBundle.message("permission.level.disabled")
  TerminalAccessLevel.Readonly -> CodeWithMeBackendBundle.message("permission.level.readonly")
  TerminalAccessLevel.FullAccess -> CodeWithMeBackendBundle.message("permission.level.full.access")
}

@JvmName("presentRunAccessLevel")
fun RunAccessLevel.present(): String = when (this) {
  RunAccessLevel.Disabled -> CodeWithMeBackendBundle.message("permission.level.disabled")
  RunAccessLevel.Readonly -> CodeWithMeBackendBundle.message("permission.level.readonly")
  RunAccessLevel.FullAccess -> CodeWithMeBackendBundle.message("permission.level.full.access")
}

@JvmName("presentToolWindowAccessLevel")
fun ToolWindowAccessLevel.present(): String = when (this) {
  ToolWindowAccessLevel.Disabled -> CodeWithMeBackendBundle.message("permission.level.disabled")
  ToolWindowAccessLevel.Readonly -> CodeWithMeBackendBundle.message("permission.level.readonly")
  ToolWindowAccessLevel.FullAccess -> CodeWithMeBackendBundle.message("permission.level.full.access")
}

fun present(level: FileAccessLevel): String = level.present()

fun present(level: TerminalAccessLevel): String = level.present()

fun present(level: RunAccessLevel): String = level.present()

fun present(level: ToolWindowAccessLevel): String = level.present()
