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
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val messageBus: MessageBus
}

class ProjectImpl(val projectDir: Path, application: ApplicationImpl) : UserDataHolderBase(), Project {
  override val name: String = projectDir.fileName?.toString() ?: projectDir.toString()
  override val basePath: String = projectDir.toString()

  val coroutineScope: CoroutineScope =
    CoroutineScope(application.coroutineScope.coroutineContext + SupervisorJob(application.coroutineScope.coroutineContext.job))
  private val services = ServiceContainer(this, Service.Level.PROJECT, coroutineScope) { ServiceContainer.injectablesFor(this) }
  override val messageBus: MessageBusImpl = MessageBusImpl(this, application.messageBus)
  val clientSessionsManager: ClientSessionsManager<ClientProjectSession> = ClientSessionsManager()

  init {
    val localAppSession = checkNotNull(application.clientSessionsManager.getSession(ClientId.localId)) { "No local application session" }
    clientSessionsManager.registerSession(ClientProjectSessionImpl(this, localAppSession))
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? = services.getService(serviceClass)

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>) = services.registerService(serviceInterface, implementation)

  override val isDisposed: Boolean get() = services.isDisposed

  override fun dispose() {
    clientSessionsManager.getSessions().forEach { clientSessionsManager.unregisterSession(it.clientId) }
    services.dispose()
    messageBus.dispose()
  }

  override fun toString(): String = "Project(name=$name, path=$basePath)"
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<ProjectImpl>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun openProject(path: Path): Project {
    val dir = path.toAbsolutePath().normalize()
    require(Files.isDirectory(dir)) { "Not a folder: $dir" }
    synchronized(projects) {
      projects.firstOrNull { it.projectDir == dir }?.let { return it }
      val project = ProjectImpl(dir, ApplicationManager.getApplication() as ApplicationImpl)
      projects.add(project)
      return project
    }
  }

  fun closeProject(project: Project): Boolean {
    if (!projects.remove(project)) return false
    Disposer.dispose(project)
    return true
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

interface DumbAware

abstract class DumbAwareAction : AnAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
}
