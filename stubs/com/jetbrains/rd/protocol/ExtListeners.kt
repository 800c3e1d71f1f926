// Stand-in for the protocol extension listeners (com.jetbrains.rd.protocol).
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

interface SolutionExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)

  companion object {
    val EP_NAME: ExtensionPointName<SolutionExtListener<*>> = ExtensionPointName("com.jetbrains.rd.solutionExtListener")
  }
}

interface RootExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME: ExtensionPointName<RootExtListener<*>> = ExtensionPointName("com.jetbrains.rd.rootExtListener")
  }
}

object ProtocolExtListeners {
  fun solutionExtensionsCreated(lifetime: Lifetime, session: ClientProjectSession, model: SolutionModel,
                                listeners: List<SolutionExtListener<*>> = SolutionExtListener.EP_NAME.extensionList) {
    for (listener in listeners) {
      @Suppress("UNCHECKED_CAST")
      (listener as SolutionExtListener<Any>).extensionCreated(lifetime, session, extensionFor(model, listener, SolutionExtListener::class.java))
    }
  }

  fun rootExtensionsCreated(lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol,
                            listeners: List<RootExtListener<*>> = RootExtListener.EP_NAME.extensionList) {
    for (listener in listeners) {
      @Suppress("UNCHECKED_CAST")
      (listener as RootExtListener<Any>).extensionCreated(lifetime, session, extensionFor(protocol, listener, RootExtListener::class.java))
    }
  }

  private fun extensionFor(parent: Any, listener: Any, listenerType: Class<*>): Any {
    val modelClass = modelClassOf(listener.javaClass, listenerType)
                     ?: error("Can't tell which model ${listener.javaClass.name} listens to")
    return ProtocolExtensions.getOrCreate(parent, modelClass)
  }

  private fun modelClassOf(clazz: Class<*>, listenerType: Class<*>): Class<*>? {
    var current: Class<*>? = clazz
    while (current != null) {
      for (type in current.genericInterfaces) {
        if (type is ParameterizedType && type.rawType == listenerType) {
          return type.actualTypeArguments[0] as? Class<*>
        }
      }
      current = current.superclass
    }
    return null
  }
}
