// Stand-in for the IDE's application implementation and modality tracking (com.intellij.openapi.application.impl).
package com.intellij.openapi.application.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ApplicationImpl : UserDataHolderBase(), Application {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ServiceContainer(this, Service.Level.APP, coroutineScope) { ServiceContainer.injectablesFor(this) }
  override val messageBus: MessageBusImpl = MessageBusImpl(this, null)
  val clientSessionsManager: ClientSessionsManager<ClientAppSession> = ClientSessionsManager()

  private val threadCounter = AtomicInteger()
  private val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "Pooled thread ${threadCounter.incrementAndGet()}").apply { isDaemon = true }
  }

  init {
    val localName = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: "Host"
    clientSessionsManager.registerSession(ClientAppSessionImpl(ClientId.localId, ClientType.LOCAL, localName, this))
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? = services.getService(serviceClass)

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>) = services.registerService(serviceInterface, implementation)

  override val isDisposed: Boolean get() = services.isDisposed

  override val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  override fun invokeLater(runnable: Runnable) {
    val clientId = ClientId.currentOrNull
    EventQueue.invokeLater { runLogged(clientId, runnable) }
  }

  override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) {
      runnable.run()
      return
    }
    val clientId = ClientId.currentOrNull
    try {
      EventQueue.invokeAndWait { ClientId.withExplicitClientId(clientId) { runnable.run() } }
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  override fun executeOnPooledThread(action: Runnable): Future<*> {
    val clientId = ClientId.currentOrNull
    return pool.submit { runLogged(clientId, action) }
  }

  override fun assertIsDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only; current: ${Thread.currentThread().name}" }
  }

  private fun runLogged(clientId: ClientId?, runnable: Runnable) {
    ClientId.withExplicitClientId(clientId) {
      try {
        runnable.run()
      }
      catch (t: Throwable) {
        LOG.error("Uncaught error in $runnable", t)
      }
    }
  }

  override fun dispose() {
    ProjectManager.getInstance().openProjects.forEach { ProjectManager.getInstance().closeProject(it) }
    clientSessionsManager.getSessions().forEach { clientSessionsManager.unregisterSession(it.clientId) }
    services.dispose()
    messageBus.dispose()
    pool.shutdown()
  }

  override fun toString(): String = "Application"

  companion object {
    private val LOG = Logger.getInstance(ApplicationImpl::class.java)
  }
}

object LaterInvocator {
  private val modalEntities = CopyOnWriteArrayList<Any>()
  private val listeners = CopyOnWriteArrayList<ModalityStateListener>()

  @JvmStatic
  fun getCurrentModalEntities(): Array<Any> = modalEntities.toTypedArray()

  @JvmStatic
  fun addModalityStateListener(listener: ModalityStateListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  @JvmStatic
  fun enterModal(modalEntity: Any) {
    listeners.forEach { it.beforeModalityStateChanged(true, modalEntity) }
    modalEntities.add(modalEntity)
  }

  @JvmStatic
  fun leaveModal(modalEntity: Any) {
    listeners.forEach { it.beforeModalityStateChanged(false, modalEntity) }
    modalEntities.remove(modalEntity)
  }
}
