// Stand-in for the remote-development server's file-visibility extension point (com.jetbrains.rdserver.permissions.impl),
// with the server's own extension on it: a file in a session's project folder is visible to that session.
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

interface PermissionVisibility {
  fun isVisible(session: ClientProjectSession, file: VirtualFile): Boolean

  companion object {
    val EP = ExtensionPointName<PermissionVisibility>("com.jetbrains.rdserver.permissionVisibility")

    init {
      ExtensionPointName.registerExtension(EP.name, ProjectFolderVisibility())
    }
  }
}

private class ProjectFolderVisibility : PermissionVisibility {
  override fun isVisible(session: ClientProjectSession, file: VirtualFile) =
    session.project.guessProjectDir()?.let { VfsUtil.isAncestor(it, file, false) } == true
}
