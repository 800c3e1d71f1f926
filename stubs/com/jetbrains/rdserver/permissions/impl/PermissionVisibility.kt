// Stand-in for the remote-development server's file-visibility extension point (com.jetbrains.rdserver.permissions.impl).
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.client.*
import com.intellij.openapi.extensions.*
import com.intellij.openapi.vfs.*

interface PermissionVisibility {
  fun isVisible(session: ClientProjectSession, file: VirtualFile): Boolean

  companion object {
    val EP = ExtensionPointName<PermissionVisibility>("com.jetbrains.rdserver.permissionVisibility")
  }
}
