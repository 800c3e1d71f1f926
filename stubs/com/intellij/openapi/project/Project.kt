// Stand-in for the IDE's project API (com.intellij.openapi.project): a project per opened folder with its
// services, message bus and local client session; the project manager; dumb-aware markers.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Declares only name, base path and message bus; the IDE's Project also has members such as
 * isOpen, getProjectFilePath and getLocationHash.
 */
interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val messageBus: MessageBus
}

class ProjectImpl(val projectDir: Path, application: ApplicationImpl)
  : ComponentManagerImpl(Service.Level.PROJECT, application.coroutineScope), Project {
  override val name: String = projectDir.fileName?.toString() ?: projectDir.toString()
  override val basePath: String = projectDir.toString()
  override val messageBus: MessageBusImpl = MessageBusImpl(this, application.messageBus)
  val clientSessionsManager: ClientSessionsManager<ClientProjectSession> = ClientSessionsManager()

  init {
    clientSessionsManager.registerSession(ClientProjectSessionImpl(this, application.clientSessionsManager.getSession(ClientId.localId)!!))
  }

  override fun dispose() {
    clientSessionsManager.getSessions().forEach { clientSessionsManager.unregisterSession(it.clientId) }
    super.dispose()
    messageBus.dispose()
  }
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<ProjectImpl>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun openProject(path: Path): Project = synchronized(projects) {
    val dir = path.toAbsolutePath().normalize()
    projects.firstOrNull { it.projectDir == dir } ?: ProjectImpl(dir, ApplicationManager.getApplication() as ApplicationImpl).also { projects.add(it) }
  }

  fun closeProject(project: Project): Boolean = projects.remove(project).also { if (it) Disposer.dispose(project) }

  companion object {
    private val instance = ProjectManager()

    fun getInstance(): ProjectManager = instance
  }
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

interface DumbAware

abstract class DumbAwareAction : AnAction(), DumbAware
