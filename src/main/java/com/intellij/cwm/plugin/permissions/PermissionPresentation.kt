/*
 * Turns permission access levels into display text from the backend bundle. The same text is
 * offered both as extension functions and as plain functions that take the level.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/** The text of an access level: the levels of every kind share their texts, but full file access reads as editing. */
private fun presentLevel(level: Enum<*>): String = CodeWithMeBackendBundle.message(when {
  // The name checks come before the type check, so a file level named Disabled or Readonly gets
  // the shared text rather than the editing one.
  level.name == "Disabled" -> "permission.level.disabled"
  level.name == "Readonly" -> "permission.level.readonly"
  level is FileAccessLevel -> "permission.level.file.edit"
  else -> "permission.level.full.access"
})

/**
 * Each extension compiles to the same static signature as the matching plain present function
 * below, so the JVM name keeps the two apart.
 */
@JvmName("presentFileAccessLevel")
fun FileAccessLevel.present(): String = presentLevel(this)

@JvmName("presentTerminalAccessLevel")
fun TerminalAccessLevel.present(): String = presentLevel(this)

@JvmName("presentRunAccessLevel")
fun RunAccessLevel.present(): String = presentLevel(this)

@JvmName("presentToolWindowAccessLevel")
fun ToolWindowAccessLevel.present(): String = presentLevel(this)

fun present(level: FileAccessLevel): String = presentLevel(level)

fun present(level: TerminalAccessLevel): String = presentLevel(level)

fun present(level: RunAccessLevel): String = presentLevel(level)

fun present(level: ToolWindowAccessLevel): String = presentLevel(level)
