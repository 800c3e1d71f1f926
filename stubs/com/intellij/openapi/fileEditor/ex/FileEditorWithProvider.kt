// Stand-in for the IDE's file editor internals (com.intellij.openapi.fileEditor.ex): an opened editor as the
// file-opened listeners get it.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor

data class FileEditorWithProvider(val fileEditor: FileEditor)
