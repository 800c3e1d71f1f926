// Stand-in for the IDE's popup implementation base (com.intellij.ui.popup.AbstractPopup): headless, showing a
// popup prints its title and content. Java, as callers take its project as the platform-typed getProject().
package com.intellij.ui.popup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HeadlessUi;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractPopup implements JBPopup {
  private final Project myProject;
  private final JComponent myContent;
  private final @Nullable String myTitle;
  private final List<Runnable> myCloseListeners = new CopyOnWriteArrayList<>();
  private boolean myVisible;
  private boolean myDisposed;
  private boolean myOk;

  public AbstractPopup(@Nullable Project project, @NotNull JComponent content, @Nullable String title) {
    myProject = project;
    myContent = content;
    myTitle = title;
  }

  public Project getProject() {
    return myProject;
  }

  public @Nullable String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull JComponent getContent() {
    return myContent;
  }

  @Override
  public boolean isVisible() {
    return myVisible;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  public boolean isOk() {
    return myOk;
  }

  @Override
  public void show(@NotNull RelativePoint point) {
    showPopup();
  }

  @Override
  public void showInFocusCenter() {
    showPopup();
  }

  @Override
  public void showUnderneathOf(@NotNull Component component) {
    showPopup();
  }

  @Override
  public void showInBestPositionFor(@NotNull Editor editor) {
    showPopup();
  }

  protected void showPopup() {
    if (myDisposed || myVisible) return;
    myVisible = true;
    HeadlessUi.record("popup", describe(), this);
    afterShow();
  }

  protected @NotNull String describe() {
    String text = HeadlessUi.INSTANCE.textOf(myContent);
    return myTitle == null ? text : myTitle + ": " + text;
  }

  protected void afterShow() {
  }

  public void addCloseListener(@NotNull Runnable listener) {
    myCloseListeners.add(listener);
  }

  @Override
  public void cancel() {
    close(false);
  }

  public void closeOk() {
    close(true);
  }

  protected void close(boolean ok) {
    if (myDisposed) return;
    boolean wasVisible = myVisible;
    myOk = ok;
    dispose();
    if (wasVisible) HeadlessUi.record("popup closed", myTitle == null ? (ok ? "chosen" : "cancelled") : myTitle, this);
    for (Runnable listener : myCloseListeners) listener.run();
  }

  @Override
  public void dispose() {
    myVisible = false;
    myDisposed = true;
  }
}
