// Stand-in for the IDE's list popup step base (com.intellij.openapi.ui.popup.util.BaseListPopupStep): a titled
// list of values. Java, as subclasses override it with nullable and with non-null value parameters.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class BaseListPopupStep<T> implements PopupStep<T> {
  private final @Nullable String myTitle;
  private final List<T> myValues;

  public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values) {
    myTitle = title;
    myValues = new ArrayList<>(values);
  }

  public @Nullable String getTitle() {
    return myTitle;
  }

  public @NotNull List<T> getValues() {
    return myValues;
  }

  @Override
  public @Nullable PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  public boolean isSelectable(T value) {
    return true;
  }

  public @Nullable Icon getIconFor(T value) {
    return null;
  }

  public @NotNull String getTextFor(T value) {
    return String.valueOf(value);
  }
}
