// Stand-in for the IDE's popup implementation base (com.intellij.ui.popup.AbstractPopup): headless, showing a
// popup prints its title and content. Java, as callers take its project as the platform-typed getProject().
package com.intellij.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HeadlessUi;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;
import com.jetbrains.rdserver.ui.popup.BackendBePopupReflectionHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractPopup implements JBPopup {
  private final Project myProject;
  private final JComponent myContent;
  private final @Nullable String myTitle;
  private final List<Runnable> myCloseListeners = new CopyOnWriteArrayList<>();
  private boolean myVisible;
  private boolean myDisposed;
  private boolean myReflected;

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

  /**
   * The point is ignored, and the popup shows as showInFocusCenter does, unlike the IDE, where it
   * is placed at that point.
   */
  @Override
  public void show(@NotNull RelativePoint point) {
    showInFocusCenter();
  }

  @Override
  public void showInFocusCenter() {
    if (myDisposed || myVisible) return;
    myVisible = true;
    HeadlessUi.record("popup", describe(), this);
    if (!myReflected) BackendBePopupReflectionHandler.Companion.popupShown(this);
    afterShow();
  }

  public void setReflected(boolean reflected) {
    myReflected = reflected;
  }

  protected @NotNull String describe() {
    String text = HeadlessUi.textOf(myContent);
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

  protected void close(boolean ok) {
    if (myDisposed) return;
    myDisposed = true;
    if (myVisible) HeadlessUi.record("popup closed", myTitle == null ? (ok ? "chosen" : "cancelled") : myTitle, this);
    myVisible = false;
    for (Runnable listener : myCloseListeners) listener.run();
  }
}
