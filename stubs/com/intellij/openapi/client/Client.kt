// Stand-in for the IDE's client-session API (com.intellij.openapi.client): one local (owner) session for the
// application and for each project, one per connected guest; each session has its own services and lifetime.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

enum class ClientType { LOCAL, GUEST }

enum class ClientKind {
  LOCAL, GUEST, REMOTE, ALL;

  fun matches(session: ClientSession): Boolean = when (this) {
    LOCAL -> session.isLocal
    GUEST -> session.isGuest
    REMOTE -> session.isRemote
    ALL -> true
  }
}

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String
  val lifetime: Lifetime
  val isLocal: Boolean get() = type == ClientType.LOCAL
  val isRemote: Boolean get() = !isLocal
  val isGuest: Boolean get() = type == ClientType.GUEST
  val isOwner: Boolean get() = isLocal
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>

  fun getProjectSession(project: Project): ClientProjectSession?
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

abstract class ClientSessionImpl(
  final override val clientId: ClientId,
  final override val type: ClientType,
  final override val name: String,
  level: Service.Level,
  parentScope: CoroutineScope,
) : ComponentManagerImpl(level, parentScope), ClientSession {
  final override val lifetime: LifetimeDefinition = Lifetime.Eternal.createNested()

  override fun dispose() {
    lifetime.terminate()
    super.dispose()
  }
}

open class ClientAppSessionImpl(clientId: ClientId, type: ClientType, name: String, application: ApplicationImpl)
  : ClientSessionImpl(clientId, type, name, Service.Level.APP, application.coroutineScope), ClientAppSession {
  override val projectSessions: List<ClientProjectSession>
    get() = ProjectManager.getInstance().openProjects.mapNotNull { getProjectSession(it) }

  override fun getProjectSession(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, clientId)
}

open class ClientProjectSessionImpl(final override val project: Project, final override val appSession: ClientAppSession)
  : ClientSessionImpl(appSession.clientId, appSession.type, appSession.name, Service.Level.PROJECT, (project as ProjectImpl).coroutineScope),
    ClientProjectSession {
  init {
    ServiceRegistry.registrations.filter { it.preload && it.level == Service.Level.PROJECT && it.client?.matches(this) == true }
      .forEach { getService(it.serviceInterface) }
  }
}

class ClientSessionsManager<T : ClientSession> {
  private val sessions = LinkedHashMap<ClientId, T>()

  fun getSession(clientId: ClientId): T? = synchronized(sessions) { sessions[clientId] }

  fun getSessions(kind: ClientKind = ClientKind.ALL): List<T> = synchronized(sessions) { sessions.values.filter { kind.matches(it) } }

  fun registerSession(session: T) {
    synchronized(sessions) { sessions[session.clientId] = session }
  }

  fun unregisterSession(clientId: ClientId): T? {
    // A guest's connection (its application lifetime) ends first, while its project sessions are still there; each
    // session's lifetime ends while the session can still be found.
    (getSession(clientId) as? ClientSessionImpl)?.lifetime?.terminate()
    val session = synchronized(sessions) { sessions.remove(clientId) } ?: return null
    if (session is ClientAppSession) ProjectManager.getInstance().openProjects.forEach { getInstance(it).unregisterSession(clientId) }
    Disposer.dispose(session)
    return session
  }

  companion object {
    fun getInstance(): ClientSessionsManager<ClientAppSession> = (ApplicationManager.getApplication() as ApplicationImpl).clientSessionsManager

    fun getInstance(project: Project): ClientSessionsManager<ClientProjectSession> = (project as ProjectImpl).clientSessionsManager

    fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? = getInstance().getSession(clientId)

    fun getAppSessions(kind: ClientKind): List<ClientAppSession> = getInstance().getSessions(kind)

    fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
      getInstance(project).getSession(clientId)

    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> = getInstance(project).getSessions(kind)
  }
}

object ClientSessionsUtil {
  fun getCurrentSession(project: Project): ClientProjectSession = session(project, ClientId.current)

  fun getCurrentSession(application: Application): ClientAppSession = application.session(ClientId.current)

  fun session(project: Project, clientId: ClientId): ClientProjectSession = ClientSessionsManager.getProjectSession(project, clientId)!!
}

fun Project.session(clientId: ClientId): ClientProjectSession = ClientSessionsUtil.session(this, clientId)

fun Application.session(clientId: ClientId): ClientAppSession = ClientSessionsManager.getAppSession(clientId)!!

fun Project.sessions(kind: ClientKind): List<ClientProjectSession> = ClientSessionsManager.getProjectSessions(this, kind)

fun Application.sessions(kind: ClientKind): List<ClientAppSession> = ClientSessionsManager.getAppSessions(kind)

fun Application.forEachSession(kind: ClientKind, action: (ClientAppSession) -> Unit) =
  sessions(kind).forEach { ClientId.withExplicitClientId(it.clientId) { action(it) } }
