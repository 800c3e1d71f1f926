// Stand-in for the IDE's application implementation and modality tracking (com.intellij.openapi.application.impl).
package com.intellij.openapi.application.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBusImpl
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal fun keepingClientId(runnable: Runnable): Runnable {
  val clientId = ClientId.currentOrNull
  return Runnable {
    ClientId.withExplicitClientId(clientId) {
      try {
        runnable.run()
      }
      catch (t: Throwable) {
        Logger.getInstance(ApplicationImpl::class.java).error("Uncaught error in $runnable", t)
      }
    }
  }
}

class ApplicationImpl : ComponentManagerImpl(Service.Level.APP, CoroutineScope(SupervisorJob() + Dispatchers.Default)), Application {
  override val messageBus: MessageBusImpl = MessageBusImpl(this, null)
  val clientSessionsManager: ClientSessionsManager<ClientAppSession> = ClientSessionsManager()
  private val pool = Executors.newCachedThreadPool { Thread(it, "Pooled thread").apply { isDaemon = true } }

  init {
    val localName = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: "Host"
    clientSessionsManager.registerSession(ClientAppSessionImpl(ClientId.localId, ClientType.LOCAL, localName, this))
  }

  override val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  /**
   * Posts straight to the AWT event queue with no modality check, unlike the IDE's invokeLater,
   * which holds the runnable back while a modal dialog opened after the call is showing.
   */
  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(keepingClientId(runnable))

  override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(keepingClientId(action))

  override fun dispose() {
    ProjectManager.getInstance().openProjects.forEach { ProjectManager.getInstance().closeProject(it) }
    clientSessionsManager.getSessions().forEach { clientSessionsManager.unregisterSession(it.clientId) }
    super.dispose()
    messageBus.dispose()
    pool.shutdown()
  }
}

object LaterInvocator {
  private val modalEntities = CopyOnWriteArrayList<Any>()
  private val listeners = CopyOnWriteArrayList<ModalityStateListener>()

  fun getCurrentModalEntities(): Array<Any> = modalEntities.toTypedArray()

  fun addModalityStateListener(listener: ModalityStateListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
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
