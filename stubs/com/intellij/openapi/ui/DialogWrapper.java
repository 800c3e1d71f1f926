// Stand-in for the IDE's dialog base class (com.intellij.openapi.ui.DialogWrapper). Headless: show() prints the
// dialog and takes its answer from HeadlessUi (OK, cancel or another exit code), then performs it. Java, as
// subclasses and callers use both the accessor style (setTitle, isModal()) and the property style (title = ...).
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.impl.LaterInvocator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.UiInterceptors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  public static final int NEXT_USER_EXIT_CODE = 2;

  private final @Nullable Project myProject;
  private final DialogWrapperPeer myPeer = new DialogWrapperPeer(this);
  private final Disposable myDisposable = Disposer.newDisposable("DialogWrapper");
  protected final Action myOKAction = new DialogAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };
  protected final Action myCancelAction = new DialogAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };
  private int myExitCode = CANCEL_EXIT_CODE;
  private boolean myClosed;
  private boolean myInModality;

  protected DialogWrapper(@Nullable Project project) {
    this(project, true);
  }

  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    myProject = project;
  }

  protected DialogWrapper(boolean canBeParent) {
    this(null, canBeParent);
  }

  protected void init() {
    JPanel root = new JPanel(new BorderLayout());
    JComponent north = createNorthPanel();
    if (north != null) root.add(north, BorderLayout.NORTH);
    JComponent center = createCenterPanel();
    if (center != null) root.add(center, BorderLayout.CENTER);
    JComponent south = createSouthPanel();
    if (south != null) root.add(south, BorderLayout.SOUTH);
    myPeer.setContentPane(root);
  }

  protected abstract @Nullable JComponent createCenterPanel();

  protected @Nullable JComponent createNorthPanel() {
    return null;
  }

  protected @Nullable JComponent createSouthPanel() {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (Action action : createLeftSideActions()) buttons.add(createJButtonForAction(action));
    for (Action action : createActions()) buttons.add(createJButtonForAction(action));
    return buttons;
  }

  protected @NotNull JButton createJButtonForAction(@NotNull Action action) {
    return new JButton(action);
  }

  protected Action @NotNull [] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  protected Action @NotNull [] createLeftSideActions() {
    return new Action[0];
  }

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

  public boolean isOKActionEnabled() {
    return myOKAction.isEnabled();
  }

  protected void doOKAction() {
    if (getOKAction().isEnabled()) close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    if (getCancelAction().isEnabled()) close(CANCEL_EXIT_CODE);
  }

  public final void close(int exitCode) {
    close(exitCode, exitCode != CANCEL_EXIT_CODE);
  }

  public void close(int exitCode, boolean isOk) {
    if (myClosed) return;
    myClosed = true;
    myExitCode = exitCode;
    myPeer.setShowing(false);
    if (myInModality) {
      myInModality = false;
      LaterInvocator.leaveModal(this);
    }
    String result = exitCode == OK_EXIT_CODE ? "OK" : exitCode == CANCEL_EXIT_CODE ? "Cancel" : "exit code " + exitCode;
    HeadlessUi.record("dialog closed", getTitle() + ": " + result, this);
    dispose();
  }

  protected void dispose() {
    Disposer.dispose(myDisposable);
  }

  public void show() {
    if (UiInterceptors.tryIntercept(this, null)) return;
    myPeer.setShowing(true);
    if (isModal()) {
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
    if (exitCode == OK_EXIT_CODE) {
      if (getOKAction().isEnabled()) {
        getOKAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
      }
      else {
        HeadlessUi.record("dialog", getTitle() + ": OK is disabled", this);
      }
    }
    else if (exitCode == CANCEL_EXIT_CODE) {
      getCancelAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cancel"));
    }
    else {
      close(exitCode);
    }
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public boolean isShowing() {
    return myPeer.isShowing();
  }

  public boolean isDisposed() {
    return Disposer.isDisposed(myDisposable);
  }

  public @NotNull Disposable getDisposable() {
    return myDisposable;
  }

  public @NotNull String getTitle() {
    return myPeer.getTitle();
  }

  public void setTitle(@NotNull String title) {
    myPeer.setTitle(title);
  }

  public boolean isModal() {
    return myPeer.isModal();
  }

  public void setModal(boolean modal) {
    myPeer.setModal(modal);
  }

  public boolean isResizable() {
    return myPeer.isResizable();
  }

  public void setResizable(boolean resizable) {
    myPeer.setResizable(resizable);
  }

  public void pack() {
    myPeer.pack();
  }

  public @NotNull DialogWrapperPeer getPeer() {
    return myPeer;
  }

  public @Nullable JComponent getContentPane() {
    return myPeer.getContentPane();
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  protected @Nullable Project getDialogProject() {
    return myProject;
  }

  private abstract static class DialogAction extends AbstractAction {
    DialogAction(String name) {
      super(name);
    }
  }
}
