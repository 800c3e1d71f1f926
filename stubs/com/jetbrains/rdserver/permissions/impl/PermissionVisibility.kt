// Stand-in for the remote-development server's file-visibility extension point (com.jetbrains.rdserver.permissions.impl).
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

interface PermissionVisibility {
  fun isVisible(session: ClientProjectSession, file: VirtualFile): Boolean

  companion object {
    val EP = ExtensionPointName<PermissionVisibility>("com.jetbrains.rdserver.permissionVisibility")
  }
}
