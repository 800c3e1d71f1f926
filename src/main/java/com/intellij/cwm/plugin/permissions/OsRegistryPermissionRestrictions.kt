/*
 * Caps guest permissions at the administrator's OS-level maximums. maximumAllowed reads one key
 * per kind of access into a model with no excluded files. restrict combines a requested model with
 * that model and logs each kind that came out lower. Every call reads the keys again through the
 * same lazily built provider.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.PermissionModelData

/**
 * The highest levels an administrator allows through the OS-level configuration: keys maxFileAccess,
 * maxTerminalAccess, maxRunAccess and maxToolWindowAccess, each naming a level (case does not matter). A missing or
 * empty key allows full access; an unknown level is logged and allows nothing above the lowest level.
 */
object OsRegistryPermissionRestrictions {
  private val LOG = logger<OsRegistryPermissionRestrictions>()

  /**
   * Created on the first read and reused for every later one.
   */
  private val osRegistryConfigProvider by lazy { OsRegistryConfigProvider("CodeWithMe") }

  fun maximumAllowed(): PermissionModel = PermissionModelData(
    readMax("maxFileAccess", FileAccessLevel.entries),
    readMax("maxTerminalAccess", TerminalAccessLevel.entries),
    readMax("maxRunAccess", RunAccessLevel.entries),
    readMax("maxToolWindowAccess", ToolWindowAccessLevel.entries),
    emptyList()
  )

  fun restrict(model: PermissionModel): PermissionModel {
    val restricted = model.combine(maximumAllowed())
    val reductions = listOfNotNull(
      reduction("File access", model.fileAccess, restricted.fileAccess),
      reduction("Terminal access", model.terminalAccess, restricted.terminalAccess),
      reduction("Run/Debug access", model.runAccess, restricted.runAccess),
      reduction("ToolWindow access", model.toolWindowAccess, restricted.toolWindowAccess),
    )
    if (reductions.isNotEmpty()) {
      LOG.info("Permissions restricted by the OS-level configuration: " + reductions.joinToString(", "))
    }
    return restricted
  }

  /**
   * Level enums are ordered lowest first, so a smaller ordinal means less access. With requested
   * at ordinal 3 and allowed at ordinal 1 the result names both levels; an equal or higher allowed
   * level gives null and adds nothing to the log line.
   */
  private fun <T : Enum<T>> reduction(what: String, requested: T, allowed: T): String? =
    if (allowed.ordinal < requested.ordinal) "$what was reduced from ${requested.name} to ${allowed.name}" else null

  private fun <T : Enum<T>> readMax(key: String, levels: List<T>): T {
    // The value is cast to String and trimmed before matching, so "  readonly " matches an entry
    // named Readonly, and a blank value counts as missing.
    val value = (osRegistryConfigProvider[key]?.value as String?)?.trim()
    if (value.isNullOrEmpty()) return levels.last()
    return levels.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: run {
      LOG.warn("Unknown level '$value' for $key in the OS-level configuration, ${levels.first().name} is used")
      levels.first()
    }
  }
}
