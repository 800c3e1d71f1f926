// Stand-in for the IDE's file editor (com.intellij.openapi.fileEditor.FileEditor): an editor of one file shown
// in an editor tab. Java, as callers both read `file` and call getFile() on it.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * This declares two of the IDE interface's many methods.
 */
public interface FileEditor extends Disposable {
  @NotNull JComponent getComponent();

  @Nullable VirtualFile getFile();
}
