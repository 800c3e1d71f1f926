package com.intellij.cwm.plugin.permissions

import com.intellij.platform.split.statistics.PermissionStatisticsData
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel

/**
 * The last mode whose four levels all match wins, so a later mode takes precedence over an earlier
 * one with equal levels; a model matching none maps to Custom.
 */
fun PermissionModel.toMode(): PermissionsMode {
  return PermissionsMode.values().lastOrNull { mode ->
    mode.fileAccess == fileAccess &&
    mode.terminalAccess == terminalAccess &&
    mode.runAccess == runAccess &&
    mode.toolWindowAccess == toolWindowAccess
  } ?: PermissionsMode.Custom
}

fun PermissionModel.toStatisticsData() = PermissionStatisticsData(
  toMode().toFusValue(), fileAccess.toFusValue(), terminalAccess.toFusValue(), runAccess.toFusValue(), toolWindowAccess.toFusValue()
)
