/*
 * Keeps the project-wide permission model in the project's PropertiesComponent. The four levels go
 * under one key as comma-separated enum names, and the excluded files go under another, joined by
 * the platform path separator. The model is loaded and capped once when the service is created,
 * then served from memory. Assigning model replaces it and writes it back.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.PermissionModelData
import java.io.File
import java.nio.file.Path

/**
 * The project-wide permission model, the one guests without a model of their own get. It is kept in the project's
 * properties, so the last choice survives a restart, capped by the OS-level maximum; a new project starts read-only.
 */
@Service(Service.Level.PROJECT)
class PermissionStore(private val project: Project) {
  companion object {
    private val LOG = logger<PermissionStore>()

    private const val LEVELS_KEY = "codeWithMe.permissions.levels"
    private const val EXCLUDED_KEY = "codeWithMe.permissions.excludedFiles"

    fun getInstance(project: Project): PermissionStore = project.service()
  }

  /**
   * Volatile, so a model assigned on one thread is seen by readers on other threads.
   */
  @Volatile
  private var current: PermissionModel = OsRegistryPermissionRestrictions.restrict(load())

  var model: PermissionModel
    get() = current
    set(value) {
      // The object kept in memory and saved is the deepClone result, not the caller's instance.
      val copy = value.deepClone()
      current = copy
      save(copy)
    }

  private fun load(): PermissionModel {
    val properties = PropertiesComponent.getInstance(project)
    // No stored levels, as in a project that was never saved, means read-only.
    val levels = properties.getValue(LEVELS_KEY)?.split(',') ?: return PermissionModel.READONLY
    return runCatching {
      val excluded = properties.getValue(EXCLUDED_KEY)
        ?.split(File.pathSeparatorChar)
        ?.filter { it.isNotEmpty() }
        ?.map { Path.of(it) }
        .orEmpty()
      // Levels are read by position, in the order save writes them. Fewer than four entries or an
      // unknown name throws, and the handler below then falls back to read-only.
      PermissionModelData(FileAccessLevel.valueOf(levels[0]), TerminalAccessLevel.valueOf(levels[1]),
                          RunAccessLevel.valueOf(levels[2]), ToolWindowAccessLevel.valueOf(levels[3]), excluded)
    }.getOrElse {
      LOG.warn("Stored permissions '${levels.joinToString(",")}' can not be read, read-only is used", it)
      PermissionModel.READONLY
    }
  }

  private fun save(model: PermissionModel) {
    val properties = PropertiesComponent.getInstance(project)
    val levels = listOf(model.fileAccess, model.terminalAccess, model.runAccess, model.toolWindowAccess).joinToString(",") { it.name }
    properties.setValue(LEVELS_KEY, levels, null)
    // An empty list is passed as null rather than as an empty string; load reads a missing value
    // as no excluded files.
    properties.setValue(EXCLUDED_KEY, model.excludedFiles.joinToString(File.pathSeparator).ifEmpty { null }, null)
  }
}
