// Stand-in for the protocol extension listeners (com.jetbrains.rd.protocol).
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<SolutionExtListener<*>>("com.jetbrains.rd.solutionExtListener")
  }
}

interface RootExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.jetbrains.rd.rootExtListener")
  }
}

// Hands each listener the model of the class its extensionCreated takes, made on the session's model or protocol.
@Suppress("UNCHECKED_CAST")
object ProtocolExtListeners {
  fun solutionExtensionsCreated(lifetime: Lifetime, session: ClientProjectSession, model: SolutionModel,
                                listeners: List<SolutionExtListener<*>> = SolutionExtListener.EP_NAME.extensionList) =
    listeners.forEach { (it as SolutionExtListener<Any>).extensionCreated(lifetime, session, extensionFor(model, it)) }

  fun rootExtensionsCreated(lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol,
                            listeners: List<RootExtListener<*>> = RootExtListener.EP_NAME.extensionList) =
    listeners.forEach { (it as RootExtListener<Any>).extensionCreated(lifetime, session, extensionFor(protocol, it)) }

  private fun extensionFor(parent: Any, listener: Any): Any {
    val extensionCreated = listener.javaClass.methods.first { it.name == "extensionCreated" && !it.isBridge }
    return ProtocolExtensions.getOrCreate(parent, extensionCreated.parameterTypes[2])
  }
}
