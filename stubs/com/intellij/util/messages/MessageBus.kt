// Stand-in for the IDE's message bus (com.intellij.util.messages): topics, subscriptions through connections,
// listener classes declared by the descriptor, and sync publishers that call every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.instantiateComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The immediateDelivery argument is ignored in this stub, while the IDE's Topic uses it to deliver
 * without queueing.
 */
@Suppress("UNUSED_PARAMETER")
class Topic<L : Any>(val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection, immediateDelivery: Boolean = false) {
  /**
   * Only NONE and TO_PARENT exist here, while the IDE's enum also has TO_CHILDREN and
   * TO_DIRECT_CHILDREN.
   */
  enum class BroadcastDirection { NONE, TO_PARENT }

  @Retention(AnnotationRetention.RUNTIME)
  annotation class ProjectLevel

  @Retention(AnnotationRetention.RUNTIME)
  annotation class AppLevel
}

interface MessageBus {
  fun connect(): MessageBusConnection

  fun connect(parentDisposable: Disposable): MessageBusConnection

  fun <L : Any> syncPublisher(topic: Topic<L>): L

  fun addListenerClass(topicClassName: String, listenerClass: Class<*>)
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)

  fun disconnect()
}

class MessageBusImpl(private val owner: Any, private val parent: MessageBusImpl?) : MessageBus {
  private val connections = CopyOnWriteArrayList<ConnectionImpl>()
  private val localListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()
  private val listenerInstances = ConcurrentHashMap<Class<*>, Any>()
  @Volatile
  private var disposed = false

  override fun connect(): MessageBusConnection = ConnectionImpl().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  override fun addListenerClass(topicClassName: String, listenerClass: Class<*>) {
    localListenerClasses.add(topicClassName to listenerClass)
  }

  /**
   * Here every call builds a new proxy and runs the listeners at once on the caller's thread,
   * while the IDE's bus caches publishers per topic and queues messages published during another
   * delivery.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      val arguments = args ?: emptyArray()
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *arguments)
      val buses = if (topic.broadcastDirection == Topic.BroadcastDirection.TO_PARENT) generateSequence(this) { it.parent } else sequenceOf(this)
      for (handler in buses.flatMap { it.handlersOf(topic) }) {
        try {
          method.invoke(handler, *arguments)
        }
        catch (e: InvocationTargetException) {
          LOG.error("Listener $handler of ${topic.listenerClass.name} failed in ${method.name}", e.targetException)
        }
      }
      null
    } as L

  private fun handlersOf(topic: Topic<*>): List<Any> {
    if (disposed) return emptyList()
    val classes = (if (owner is Project) projectListenerClasses else appListenerClasses) + localListenerClasses
    val declared = classes.filter { it.first == topic.listenerClass.name }.mapNotNull { (_, listenerClass) ->
      try {
        listenerInstances.computeIfAbsent(listenerClass) { instantiateComponent(listenerClass, listOfNotNull(owner as? Project)) }
      }
      catch (t: Throwable) {
        LOG.error("Cannot create listener ${listenerClass.name}", t)
        null
      }
    }
    return declared + connections.flatMap { it.handlersOf(topic) }
  }

  fun dispose() {
    disposed = true
    connections.forEach { Disposer.dispose(it) }
    listenerInstances.clear()
  }

  private inner class ConnectionImpl : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscriptions.add(topic to handler)
    }

    fun handlersOf(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

    override fun disconnect() = Disposer.dispose(this)

    override fun dispose() {
      connections.remove(this)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(MessageBusImpl::class.java)
    private val appListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()
    private val projectListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()

    fun registerListenerClass(projectLevel: Boolean, topicClassName: String, listenerClass: Class<*>) {
      (if (projectLevel) projectListenerClasses else appListenerClasses).add(topicClassName to listenerClass)
    }
  }
}
