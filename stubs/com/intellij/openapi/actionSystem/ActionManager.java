// Stand-in for the IDE's action registry (com.intellij.openapi.actionSystem). Java so that getAction's result
// can be used both as nullable and directly, as callers do.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.ex.ActionManagerEx;

public abstract class ActionManager {
  public static ActionManager getInstance() {
    return ActionManagerEx.INSTANCE;
  }

  public abstract AnAction getAction(String actionId);

  public abstract void registerAction(String actionId, AnAction action);
}
