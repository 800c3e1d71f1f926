// Stand-in for the remote-development server's session core (com.jetbrains.rdserver.core): the session listener topic,
// one protocol per client application session, one protocol model per client project session, and the connected state.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

interface RemoteClientSessionListener {
  fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}
  fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}
  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  companion object {
    @Topic.AppLevel
    val TOPIC = Topic(RemoteClientSessionListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

fun ClientAppSession.getProtocol(): IProtocol = ProtocolExtensions.getOrCreate(this, Protocol::class.java) { Protocol(clientId.value) }

val ClientAppSession.protocol: IProtocol
  @JvmName("protocolOf") get() = getProtocol()

fun ClientProjectSession.getProtocolModel(): SolutionModel = ProtocolExtensions.getOrCreate(this)

@JvmName("protocolModelFor")
fun getProtocolModel(session: ClientProjectSession) = session.getProtocolModel()

val ClientProjectSession.protocolModel: SolutionModel
  @JvmName("protocolModelOf") get() = getProtocolModel()

private class ConnectedState(lifetime: Lifetime) : Property<Boolean>(lifetime.isAlive) {
  init {
    lifetime.onTermination { set(false) }
  }
}

val ClientAppSession.isConnected: IPropertyView<Boolean>
  get() = ProtocolExtensions.getOrCreate(this, ConnectedState::class.java) { ConnectedState(lifetime) }
