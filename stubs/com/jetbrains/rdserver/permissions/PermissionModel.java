// Stand-in for the remote-development server's permission model (com.jetbrains.rdserver.permissions).
// Java, because callers both read its getters as properties and implement them as `override fun getX()`.
package com.jetbrains.rdserver.permissions;

import com.jetbrains.codeWithMe.model.UserPermissionModel;
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel;
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel;
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel;
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;

public interface PermissionModel {
  PermissionModel READONLY = new PermissionModelData(FileAccessLevel.Readonly, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled,
                                                     ToolWindowAccessLevel.Readonly, List.of());
  PermissionModel EDIT_FILES = new PermissionModelData(FileAccessLevel.FullAccess, TerminalAccessLevel.Disabled, RunAccessLevel.Disabled,
                                                       ToolWindowAccessLevel.Readonly, List.of());
  PermissionModel FULL_ACCESS = new PermissionModelData(FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess,
                                                        RunAccessLevel.FullAccess, ToolWindowAccessLevel.FullAccess, List.of());

  @NotNull List<Path> getExcludedFiles();

  @NotNull FileAccessLevel getFileAccess();

  @NotNull TerminalAccessLevel getTerminalAccess();

  @NotNull RunAccessLevel getRunAccess();

  @NotNull ToolWindowAccessLevel getToolWindowAccess();

  default @NotNull PermissionModel combine(@NotNull PermissionModel other) {
    List<Path> excluded = Stream.concat(getExcludedFiles().stream(), other.getExcludedFiles().stream()).distinct().toList();
    return new PermissionModelData(min(getFileAccess(), other.getFileAccess()), min(getTerminalAccess(), other.getTerminalAccess()),
                                   min(getRunAccess(), other.getRunAccess()), min(getToolWindowAccess(), other.getToolWindowAccess()),
                                   excluded);
  }

  default boolean equal(@NotNull PermissionModel other) {
    return dump().equals(other.dump());
  }

  default @NotNull String dump() {
    return "files=" + getFileAccess() + ", terminal=" + getTerminalAccess() + ", run=" + getRunAccess() +
           ", toolWindows=" + getToolWindowAccess() + ", excluded=" + getExcludedFiles();
  }

  default void writeTo(@NotNull UserPermissionModel model) {
    model.getClientPermissions().set(deepClone());
  }

  default @NotNull PermissionModel deepClone() {
    return combine(this);
  }

  private static <T extends Enum<T>> T min(T a, T b) {
    return a.ordinal() <= b.ordinal() ? a : b;
  }
}
