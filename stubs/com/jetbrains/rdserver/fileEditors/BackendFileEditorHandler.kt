// Stand-in for the remote-development server's file editor extension point (com.jetbrains.rdserver.fileEditors).
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*

interface BackendFileEditorHandler {
  fun createFollowNavigatable(project: Project, fileEditor: FileEditor): FileEditorNavigatable?

  companion object {
    val EP_NAME = ExtensionPointName<BackendFileEditorHandler>("com.jetbrains.rdserver.fileEditorHandler")
  }
}
