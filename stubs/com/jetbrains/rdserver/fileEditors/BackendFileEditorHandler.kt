// Stand-in for the remote-development server's file editor extension point (com.jetbrains.rdserver.fileEditors).
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project

interface BackendFileEditorHandler {
  fun createFollowNavigatable(project: Project, fileEditor: FileEditor): FileEditorNavigatable?

  companion object {
    val EP_NAME = ExtensionPointName<BackendFileEditorHandler>("com.jetbrains.rdserver.fileEditorHandler")
  }
}
