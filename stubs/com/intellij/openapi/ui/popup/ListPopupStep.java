// Stand-in for the IDE's list popup step (com.intellij.openapi.ui.popup.ListPopupStep): a popup step listing
// values. Java, as implementations override it with nullable and with non-null value parameters.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  @NotNull List<T> getValues();

  boolean isSelectable(T value);

  @Nullable Icon getIconFor(T value);

  @NotNull String getTextFor(T value);

  int getDefaultOptionIndex();
}
