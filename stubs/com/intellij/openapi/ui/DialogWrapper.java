// Stand-in for the IDE's dialog base class (com.intellij.openapi.ui.DialogWrapper). Headless: show() prints the
// dialog and takes its answer from HeadlessUi (OK, cancel or another exit code), then performs it. Java, as
// subclasses and callers use both the accessor style (setTitle, isModal()) and the property style (title = ...).
package com.intellij.openapi.ui;

import com.intellij.openapi.application.impl.LaterInvocator;
import com.intellij.openapi.project.Project;
import com.intellij.ui.UiInterceptors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final DialogWrapperPeer myPeer = new DialogWrapperPeer();
  private final Action myOKAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };
  private final Action myCancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };
  private @NotNull String myTitle = "";
  private @Nullable JComponent myContentPane;
  private boolean myModal = true;
  private boolean myResizable = true;
  private int myExitCode = CANCEL_EXIT_CODE;
  private boolean myClosed;
  private boolean myInModality;

  /**
   * Both arguments are ignored; the IDE uses them to choose the dialog's parent window.
   */
  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
  }

  protected void init() {
    JPanel root = new JPanel(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) root.add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    buttons.add(new JButton(getOKAction()));
    buttons.add(new JButton(getCancelAction()));
    root.add(buttons, BorderLayout.SOUTH);
    myContentPane = root;
  }

  protected abstract @Nullable JComponent createCenterPanel();

  protected @NotNull Action getOKAction() {
    return myOKAction;
  }

  protected @NotNull Action getCancelAction() {
    return myCancelAction;
  }

  public void setOKButtonText(@NotNull String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  public void setCancelButtonText(@NotNull String text) {
    myCancelAction.putValue(Action.NAME, text);
  }

  public void setOKActionEnabled(boolean isEnabled) {
    myOKAction.setEnabled(isEnabled);
  }

  protected void doOKAction() {
    if (getOKAction().isEnabled()) close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    if (myClosed) return;
    myClosed = true;
    myExitCode = exitCode;
    myPeer.setShowing(false);
    if (myInModality) LaterInvocator.leaveModal(this);
    String result = exitCode == OK_EXIT_CODE ? "OK" : exitCode == CANCEL_EXIT_CODE ? "Cancel" : "exit code " + exitCode;
    HeadlessUi.dialogClosed(this, myTitle + ": " + result);
    dispose();
  }

  /**
   * Empty; the IDE's dispose frees the dialog's window and its resources.
   */
  protected void dispose() {
  }

  /**
   * Nothing is displayed: the dialog is logged and answered through HeadlessUi.showDialog. This
   * returns at once unless that call leaves a modal dialog unanswered on the event dispatch
   * thread; the IDE's show of a modal dialog blocks until it closes.
   */
  public void show() {
    if (UiInterceptors.tryIntercept(this, null)) return;
    myPeer.setShowing(true);
    if (myModal) {
      myInModality = true;
      LaterInvocator.enterModal(this);
    }
    HeadlessUi.showDialog(this);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public void answer(int exitCode) {
    if (!isShowing()) return;
    if (exitCode == CANCEL_EXIT_CODE) {
      doCancelAction();
    }
    else if (exitCode != OK_EXIT_CODE) {
      close(exitCode);
    }
    else if (getOKAction().isEnabled()) {
      doOKAction();
    }
    else {
      HeadlessUi.record("dialog", myTitle + ": OK is disabled", this);
    }
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public boolean isShowing() {
    return myPeer.isShowing();
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  public void setTitle(@NotNull String title) {
    myTitle = title;
  }

  public boolean isModal() {
    return myModal;
  }

  public void setModal(boolean modal) {
    myModal = modal;
  }

  public boolean isResizable() {
    return myResizable;
  }

  public void setResizable(boolean resizable) {
    myResizable = resizable;
  }

  public void pack() {
    if (isShowing()) HeadlessUi.dialogChanged(this);
  }

  public @NotNull DialogWrapperPeer getPeer() {
    return myPeer;
  }

  public @Nullable JComponent getContentPane() {
    return myContentPane;
  }
}
