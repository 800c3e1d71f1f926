// Stand-in for the IDE's popup step (com.intellij.openapi.ui.popup.PopupStep): what a popup does on a choice.
// Java, as implementations override it with nullable and with non-null value parameters.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  @Nullable PopupStep<?> onChosen(T selectedValue, boolean finalChoice);
}
