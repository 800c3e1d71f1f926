// Stand-in for the remote-development server's session core (com.jetbrains.rdserver.core): the session listener topic,
// one protocol per client application session, one protocol model per client project session, and the connected state.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.util.WeakHashMap

interface RemoteClientSessionListener {
  fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<RemoteClientSessionListener> = Topic(RemoteClientSessionListener::class.java, Topic.BroadcastDirection.NONE, true)

    fun appSessionStarted(session: ClientAppSession) {
      application.messageBus.syncPublisher(TOPIC).beforeAppSessionInitialized(session.lifetime, session)
    }

    fun projectSessionStarted(session: ClientProjectSession) {
      val publisher = application.messageBus.syncPublisher(TOPIC)
      publisher.beforeProjectSessionInitialized(session.lifetime, session)
      publisher.projectSessionInitialized(session.lifetime, session)
    }
  }
}

private val protocols = WeakHashMap<ClientAppSession, IProtocol>()
private val protocolModels = WeakHashMap<ClientProjectSession, SolutionModel>()
private val connectedStates = WeakHashMap<ClientAppSession, Property<Boolean>>()

fun ClientAppSession.getProtocol(): IProtocol = synchronized(protocols) {
  protocols.getOrPut(this) { Protocol(clientId.value) }
}

val ClientAppSession.protocol: IProtocol
  @JvmName("protocolOf") get() = getProtocol()

fun ClientProjectSession.getProtocolModel(): SolutionModel = synchronized(protocolModels) {
  protocolModels.getOrPut(this) { SolutionModel() }
}

@JvmName("protocolModelFor")
fun getProtocolModel(session: ClientProjectSession): SolutionModel = session.getProtocolModel()

val ClientProjectSession.protocolModel: SolutionModel
  @JvmName("protocolModelOf") get() = getProtocolModel()

val ClientAppSession.isConnected: IPropertyView<Boolean>
  get() = synchronized(connectedStates) {
    connectedStates.getOrPut(this) {
      Property(lifetime.isAlive).also { connected -> lifetime.onTermination { connected.set(false) } }
    }
  }
