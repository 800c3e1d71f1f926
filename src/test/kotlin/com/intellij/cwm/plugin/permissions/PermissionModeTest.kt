/*
 * Checks PermissionModelData.toMode. Each of the three preset models maps to its own mode. A copy
 * of EDIT_FILES that differs only in terminal access, with an empty list as the last argument,
 * maps to Custom.
 */
package com.intellij.cwm.plugin.permissions

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.PermissionModelData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PermissionModeTest {
  @Test
  fun `each preset model maps to its mode and any other mix to Custom`() {
    assertEquals(PermissionsMode.Readonly, PermissionModel.READONLY.toMode())
    assertEquals(PermissionsMode.EditFiles, PermissionModel.EDIT_FILES.toMode())
    assertEquals(PermissionsMode.FullAccess, PermissionModel.FULL_ACCESS.toMode())
    val edit = PermissionModel.EDIT_FILES
    // Every field comes from EDIT_FILES except terminal access, which is set to Readonly.
    val mixed = PermissionModelData(edit.fileAccess, TerminalAccessLevel.Readonly, edit.runAccess, edit.toolWindowAccess, emptyList())
    assertEquals(PermissionsMode.Custom, mixed.toMode())
  }
}
