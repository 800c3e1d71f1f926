// Stand-in for the remote-development server's session core (com.jetbrains.rdserver.core): the session listener topic,
// one protocol per client application session, one protocol model per client project session, and the connected state.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.*
import com.intellij.util.*
import com.intellij.util.messages.*
import com.jetbrains.rd.framework.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rd.util.reactive.*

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
