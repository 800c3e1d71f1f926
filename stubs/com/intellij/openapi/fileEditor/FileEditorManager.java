// Stand-in for the IDE's file editor manager (com.intellij.openapi.fileEditor.FileEditorManager): the open and
// selected editors of the current client (ClientId.current) in a project. Java, as callers both read
// `selectedEditor` and call getSelectedEditor().
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class FileEditorManager {
  public static FileEditorManager getInstance(@NotNull Project project) {
    return project.getService(FileEditorManager.class);
  }

  public abstract @Nullable Editor getSelectedTextEditor();

  public abstract @Nullable FileEditor getSelectedEditor();

  public abstract FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor);

  public abstract @NotNull List<FileEditor> openFileEditor(@NotNull FileEditorNavigatable descriptor, boolean focusEditor);

  public abstract void closeFile(@NotNull VirtualFile file);
}
