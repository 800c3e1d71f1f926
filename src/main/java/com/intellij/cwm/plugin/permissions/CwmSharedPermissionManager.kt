/*
 * Holds the permission models for one project and answers access questions about the clients
 * working in it. A guest uses its own entry in userPermissions, or falls back to the project-wide
 * model kept in PermissionStore. Owners get an early true or full access in nearly every query.
 * applyModel caps a new model by the OS-registry maximum, stores it under the lock, and then
 * notifies the message-bus topic and the registered listeners outside it. File visibility weighs
 * excluded paths, containment in the project directory and PermissionVisibility extensions, or
 * goes through FileVisibilityProvider when a registry flag is on.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.isOwner
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.session
import com.intellij.openapi.client.sessions
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.FileVisibilityProvider
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.platform.split.statistics.PermissionStatisticsData
import com.intellij.testFramework.LightVirtualFileBase
import com.intellij.util.SlowOperations
import com.intellij.util.SmartList
import com.intellij.util.application
import com.intellij.util.lang.CompoundRuntimeException
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import com.jetbrains.rdserver.permissions.impl.PermissionVisibility

import java.util.concurrent.CopyOnWriteArrayList

import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class CwmSharedPermissionManager(private val project: Project) {

  companion object {
    private val logger = Logger.getInstance(CwmSharedPermissionManager::class.java)

    fun getInstance(project: Project): CwmSharedPermissionManager {
      return project.service()
    }
  }

  /**
   * Guards userPermissions and reads or writes of the stored project model, so each query sees one
   * consistent model. JVM monitors are reentrant, which lets isWritable call isVisible while still
   * holding it.
   */
  private val locker = Any()

  /**
   * Per-guest overrides keyed by client. A client with no entry uses the project model from
   * PermissionStore.
   */
  private val userPermissions = mutableMapOf<ClientId, PermissionModel>()

  /**
   * Copy-on-write, so applyModel can iterate over the listeners while others are added or removed
   * when their lifetimes end.
   */
  private val listeners = CopyOnWriteArrayList<SharedPermissionManagerListener>()

  /**
   * The stored model may allow more than this returns, because the OS-registry restrictions are
   * applied on every read.
   */
  fun getProjectPermissionModel(project: Project): PermissionModel {
    val unrestricted = PermissionStore.getInstance(project).model
    return OsRegistryPermissionRestrictions.restrict(unrestricted)
  }

  fun getMaximumPossiblePermissionModel(): PermissionModel {
    return OsRegistryPermissionRestrictions.maximumAllowed()
  }

  fun getClientPermissionModel(session: ClientProjectSession): PermissionModel {
    // Only the lookup needs the lock, and the restriction runs after it is released.
    val unrestricted = synchronized(locker) {
      getPermissionModelInternal(session.clientId)
    }
    return OsRegistryPermissionRestrictions.restrict(unrestricted)
  }

  fun applyProjectPermissionModel(project: Project, model: PermissionModel) {
    applyModel(project, null, model)
  }

  fun applyClientPermissionModel(session: ClientProjectSession, model: PermissionModel) {
    applyModel(null, session, model)
  }

  private fun applyModel(project: Project?, session: ClientProjectSession?, model: PermissionModel) {
    // Exactly one of project or session must be given. If assertions are off and both are null,
    // session!! below throws.
    assert((project != null && session == null) || (project == null && session != null))
    val project = project ?: session!!.project

    val (oldPermissions, newPermissions, ignoredClients) = synchronized(locker) {
      // For a guest without an override, the previous effective model is the project model, so
      // listeners get the value that actually applied before.
      val oldPermissions = when (session) {
        null -> PermissionStore.getInstance(project).model
        else -> userPermissions[session.clientId] ?: PermissionStore.getInstance(project).model
      }
      // The requested model is capped by the OS-registry maximum, and logRestrictions warns about
      // each level that ended up lower than requested.
      val newPermissions = model.combine(OsRegistryPermissionRestrictions.maximumAllowed())
      logRestrictions(newPermissions, model)

      if (session == null) {
        logger.debug("Set global permissions: " + newPermissions.dump())
        PermissionStore.getInstance(project).model = newPermissions
      }
      else {
        logger.debug("Set client $session permissions: " + newPermissions.dump())
        userPermissions[session.clientId] = newPermissions
      }
      Triple(oldPermissions, newPermissions, userPermissions.keys)
    }

    val publisher = application.messageBus.syncPublisher(ClientPermissionListener.TOPIC)
    // A project-wide change reaches only guests without their own override, because the effective
    // model of the others is unchanged. For example, with guests A (override) and B (no override),
    // only B is notified.
    if (session == null) {
      application.sessions(ClientKind.GUEST)
        .filter { it.clientId !in ignoredClients }
        .forEach {
          publisher.permissionsChanged(it, oldPermissions, newPermissions)
        }
    }
    else {
      publisher.permissionsChanged(session.appSession, oldPermissions, newPermissions)
    }

    // Every listener runs even if an earlier one throws. The failures are gathered and rethrown as
    // one compound exception after all have run, and the list is created only on the first
    // failure.
    var errors: SmartList<Throwable>? = null
    for (listener in listeners) {
      try {
        listener.permissionsChanged()
      }
      catch (e: Throwable) {
        if (errors == null) {
          errors = SmartList<Throwable>()
        }
        errors.add(e)
      }
    }
    CompoundRuntimeException.throwIfNotEmpty(errors)
  }

  fun addListener(lifetime: Lifetime, listener: SharedPermissionManagerListener) {
    // Registration is tied to the given lifetime rather than removed by hand.
    listeners.addUnique(lifetime, listener)
  }

  /**
   * Enum levels compare by declaration order, so a lower value means less access. The message is
   * built per lowered level and logged only when at least one was lowered.
   */
  private fun logRestrictions(adjusted: PermissionModel, model: PermissionModel) {
    val builder = StringBuilder()
    if (adjusted.fileAccess < model.fileAccess) {
      builder.append("File access was reduced to ${adjusted.fileAccess.name}, ")
    }
    if (adjusted.terminalAccess < model.terminalAccess) {
      builder.append("Terminal access was reduced to ${adjusted.terminalAccess.name}, ")
    }
    if (adjusted.runAccess < model.runAccess) {
      builder.append("Run/Debug access was reduced to ${adjusted.runAccess.name}, ")
    }
    if (adjusted.toolWindowAccess < model.toolWindowAccess) {
      builder.append("ToolWindow access was reduced to ${adjusted.toolWindowAccess.name}.")
    }
    val message = builder.toString()
    if (message.isNotEmpty()) {
      logger.warn(message)
    }
  }

  fun hasFullAccess(client: ClientId): Boolean {
    if (client.isOwner) return true
    // All four levels must be at full access, and the first check that fails stops the evaluation.
    return hasFileWriteAccess(client) &&
           getRunAccess(client) == RunAccessLevel.FullAccess &&
           getTerminalAccess(client) == TerminalAccessLevel.FullAccess &&
           getToolWindowAccess(client) == ToolWindowAccessLevel.FullAccess
  }

  fun hasFileWriteAccess(client: ClientId): Boolean {
    if (client.isOwner) {
      return true
    }
    synchronized(locker) {
      return getPermissionModelInternal(client).fileAccess == FileAccessLevel.FullAccess
    }
  }

  fun isVisible(client: ClientId, virtualFile: VirtualFile): Boolean {
    if (client.isOwner) return true

    // In-memory light files are judged by the file they were created from. A light file with no
    // original is always visible.
    val file = when (virtualFile) {
      is LightVirtualFileBase -> virtualFile.originalFile ?: return true
      else -> virtualFile
    }

    // With the registry flag on, the check runs under the client's id, so MyFileVisibilityProvider
    // can read it through ClientId.current. Without the flag, an undecided result counts as
    // hidden.
    return if (Registry.`is`("ide.permissions.api.enabled")) {
      ClientId.withClientId(client) { FileVisibilityProvider.isVisible(project, file, false) }
    }
    else {
      isVisibleInternal(client, file) ?: false
    }
  }

  // Returns true if visible, false if hidden, null if no extension reports the file as visible
  private fun isVisibleInternal(clientId: ClientId, file: VirtualFile): Boolean? {
    synchronized(locker) {
      val permissions = getPermissionModelInternal(clientId)
      // Exclusions are checked first, so an excluded path stays hidden even under full file
      // access. A directory that is not excluded is visible.
      if (isHiddenInPermissionSettings(file, permissions)) {
        return false
      }
      if (file.isDirectory) return true
      if (permissions.fileAccess == FileAccessLevel.FullAccess) {
        project.guessProjectDir()?.let {
          if (VfsUtil.isAncestor(it, file, false)) {
            return true
          }
        }
      }
    }

    // Extensions are asked only after the lock is released, and only if the settings and the
    // project directory did not decide.
    val session = project.session(clientId)
    return SlowOperations.knownIssue("IJPL-162397").use {
      // SlowOperations.knownIssue permits slow operations inside this block. This path never
      // yields false: it yields true if some extension accepts the file, otherwise null.
      if (PermissionVisibility.EP.findFirstSafe { it.isVisible(session, file) } == null) null else true
    }
  }

  private fun isHiddenInPermissionSettings(virtualFile: VirtualFile, permissions: PermissionModel): Boolean {
    // An archive entry is judged by the local archive file that holds it, so excluding a jar also
    // hides its contents.
    val file = when (val fileSystem = virtualFile.fileSystem) {
      is ArchiveFileSystem -> fileSystem.getLocalByEntry(virtualFile)
      else -> virtualFile
    }

    // Files outside the local file system, and entries whose archive cannot be resolved, are never
    // hidden by the settings.
    if (file == null || !file.isInLocalFileSystem) {
      return false
    }

    val nioPath = file.fileSystem.getNioPath(file) ?: return false

    for (invisibleFile in permissions.excludedFiles) {
      // Path prefixes match whole name elements, so an excluded /a/b hides /a/b/c but not /a/bc.
      if (nioPath.startsWith(invisibleFile)) {
        logger.debug("Request to invisible file $virtualFile")
        return true
      }
    }
    return false
  }

  fun isVisible(client: ClientId, document: Document): Boolean {
    if (client.isOwner) return true

    val file = FileDocumentManager.getInstance().getFile(document)
    // Documents without a backing file are treated as visible
    return if (file == null) true else isVisible(client, file)
  }

  fun isWritable(client: ClientId, virtualFile: VirtualFile): Boolean {
    if (client.isOwner) return true
    synchronized(locker) {
      val permissions = getPermissionModelInternal(client)
      // Writing needs full file access and also visibility, so an excluded file is read-only even
      // for a full-access guest.
      if (permissions.fileAccess == FileAccessLevel.FullAccess) {
        return isVisible(client, virtualFile)
      }
      else {
        return false
      }
    }
  }

  fun isWritable(client: ClientId, document: Document): Boolean {
    if (client.isOwner) return true

    val file = FileDocumentManager.getInstance().getFile(document)
    // A document with no backing file falls back to the client's general write access.
    return if (file == null) hasFileWriteAccess(client) else isWritable(client, file)
  }

  fun getTerminalAccess(client: ClientId): TerminalAccessLevel {
    if (client.isOwner) return TerminalAccessLevel.FullAccess
    synchronized(locker) {
      val terminalAccess = getPermissionModelInternal(client).terminalAccess
      // The guard avoids building the trace string when tracing is off.
      if (logger.isTraceEnabled) {
        logger.trace("Request terminal access for $client: $terminalAccess")
      }
      return terminalAccess
    }
  }

  fun getRunAccess(client: ClientId): RunAccessLevel {
    if (client.isOwner) return RunAccessLevel.FullAccess
    synchronized(locker) {
      val runAccess = getPermissionModelInternal(client).runAccess
      if (logger.isTraceEnabled) {
        logger.trace("Request run access for $client: $runAccess")
      }
      return runAccess
    }
  }

  fun getToolWindowAccess(client: ClientId): ToolWindowAccessLevel {
    if (client.isOwner) return ToolWindowAccessLevel.FullAccess

    synchronized(locker) {
      val toolWindowAccess = getPermissionModelInternal(client).toolWindowAccess
      if (logger.isTraceEnabled) {
        logger.trace("Request tool window access for $client: $toolWindowAccess")
      }
      return toolWindowAccess
    }
  }

  /**
   * Only owners pass. Guests get false whatever their model says.
   */
  fun hasStatusBarWidgetAccess(client: ClientId): Boolean {
    if (client.isOwner) {
      return true
    }
    return false
  }

  /**
   * This gives only two results: owners and guests with full file access get FullAccess, and any
   * other level becomes Readonly.
   */
  fun getFileAccess(client: ClientId): FileAccessLevel {
    val isReadonly = !hasFileWriteAccess(client)
    if (isReadonly) {
      return FileAccessLevel.Readonly
    }
    else {
      return FileAccessLevel.FullAccess
    }
  }

  /**
   * Callers must hold locker, since this reads userPermissions. An owner reaching this point is
   * logged as an error but still gets full access, so the caller can go on.
   */
  private fun getPermissionModelInternal(client: ClientId): PermissionModel =
    when {
      client.isOwner -> {
        logger.error("Non guest client is used for the permissions")
        PermissionModel.FULL_ACCESS
      }
      else -> userPermissions[client] ?: PermissionStore.getInstance(project).model
    }

  /**
   * Used on the registry-flag path. It reads the client from ClientId.current, so it relies on
   * isVisible having wrapped the call in withClientId.
   */
  private class MyFileVisibilityProvider : FileVisibilityProvider {
    override fun isVisible(project: Project, file: VirtualFile): Boolean? {
      return getInstance(project).isVisibleInternal(ClientId.current, file)
    }
  }
}

fun PermissionModel.toMode(): PermissionsMode {
  // Picks the last predefined mode whose four levels all match the model, so a later match wins
  // over an earlier one. If none match, the result is Custom.
  return PermissionsMode.values().lastOrNull { mode ->
    mode.fileAccess == fileAccess &&
    mode.terminalAccess == terminalAccess &&
    mode.runAccess == runAccess &&
    mode.toolWindowAccess == toolWindowAccess
  } ?: PermissionsMode.Custom
}

/**
 * Packs the derived mode and the four access levels into their usage-statistics values.
 */
fun PermissionModel.toStatisticsData() = PermissionStatisticsData(
  toMode().toFusValue(), fileAccess.toFusValue(), terminalAccess.toFusValue(), runAccess.toFusValue(), toolWindowAccess.toFusValue()
)
