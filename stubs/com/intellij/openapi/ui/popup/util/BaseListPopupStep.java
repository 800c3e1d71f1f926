// Stand-in for the IDE's list popup step base (com.intellij.openapi.ui.popup.util.BaseListPopupStep): a titled
// list of values. Java, as subclasses override it with nullable and with non-null value parameters.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final @Nullable String myTitle;
  private final List<T> myValues;
  private final List<? extends Icon> myIcons;
  private int myDefaultOptionIndex = -1;

  public BaseListPopupStep() {
    this(null, Collections.emptyList());
  }

  public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values) {
    this(title, values, null);
  }

  public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values, @Nullable List<? extends Icon> icons) {
    myTitle = title;
    myValues = new ArrayList<>(values);
    myIcons = icons == null ? Collections.emptyList() : icons;
  }

  @Override
  public @Nullable String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull List<T> getValues() {
    return myValues;
  }

  @Override
  public @Nullable PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public @Nullable Runnable getFinalRunnable() {
    return null;
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Override
  public @Nullable Icon getIconFor(T value) {
    int index = myValues.indexOf(value);
    return index >= 0 && index < myIcons.size() ? myIcons.get(index) : null;
  }

  @Override
  public @NotNull String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public int getDefaultOptionIndex() {
    return myDefaultOptionIndex;
  }

  public void setDefaultOptionIndex(int index) {
    myDefaultOptionIndex = index;
  }
}
