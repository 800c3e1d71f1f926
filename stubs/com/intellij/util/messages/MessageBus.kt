// Stand-in for the IDE's message bus (com.intellij.util.messages): topics, subscriptions through connections,
// listener classes declared by the descriptor, and sync publishers that call every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.instantiateComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L : Any> @JvmOverloads constructor(
  val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
  val isImmediateDelivery: Boolean = false,
) {
  @JvmOverloads
  constructor(listenerClass: Class<L>, broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN, immediateDelivery: Boolean = false)
    : this(listenerClass.simpleName, listenerClass, broadcastDirection, immediateDelivery)

  enum class BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  @Retention(AnnotationRetention.RUNTIME)
  annotation class ProjectLevel

  @Retention(AnnotationRetention.RUNTIME)
  annotation class AppLevel

  override fun toString(): String = "Topic($displayName)"
}

interface MessageBus {
  fun connect(): MessageBusConnection

  fun connect(parentDisposable: Disposable): MessageBusConnection

  fun connect(coroutineScope: CoroutineScope): MessageBusConnection

  fun <L : Any> syncPublisher(topic: Topic<L>): L

  fun addListenerClass(topicClassName: String, listenerClass: Class<*>)
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)

  fun disconnect()
}

class MessageBusImpl(private val owner: Any, private val parent: MessageBusImpl?) : MessageBus {
  private val connections = CopyOnWriteArrayList<ConnectionImpl>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()
  private val localListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()
  private val listenerInstances = ConcurrentHashMap<Class<*>, Any>()
  private val publishers = ConcurrentHashMap<Topic<*>, Any>()
  @Volatile
  private var disposed = false

  init {
    parent?.children?.add(this)
  }

  private val isProjectLevel: Boolean get() = owner is Project

  override fun connect(): MessageBusConnection = ConnectionImpl().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }

  override fun connect(coroutineScope: CoroutineScope): MessageBusConnection =
    connect().also { connection -> coroutineScope.coroutineContext.job.invokeOnCompletion { Disposer.dispose(connection) } }

  override fun addListenerClass(topicClassName: String, listenerClass: Class<*>) {
    localListenerClasses.add(topicClassName to listenerClass)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <L : Any> syncPublisher(topic: Topic<L>): L = publishers.computeIfAbsent(topic) {
    val handler = InvocationHandler { proxy, method, args -> invokePublisher(topic, proxy, method, args) }
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), handler)
  } as L

  private fun invokePublisher(topic: Topic<*>, proxy: Any, method: Method, args: Array<Any?>?): Any? {
    if (method.declaringClass == Any::class.java) {
      return when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        else -> "Publisher of $topic on $owner"
      }
    }
    val buses = when (topic.broadcastDirection) {
      Topic.BroadcastDirection.NONE -> listOf(this)
      Topic.BroadcastDirection.TO_PARENT -> generateSequence(this) { it.parent }.toList()
      Topic.BroadcastDirection.TO_DIRECT_CHILDREN -> listOf(this) + children
      Topic.BroadcastDirection.TO_CHILDREN -> withDescendants()
    }
    for (bus in buses) {
      for (handler in bus.handlersOf(topic)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          LOG.error("Listener $handler of $topic failed in ${method.name}", e.targetException)
        }
      }
    }
    return null
  }

  private fun withDescendants(): List<MessageBusImpl> = listOf(this) + children.flatMap { it.withDescendants() }

  private fun handlersOf(topic: Topic<*>): List<Any> {
    if (disposed) return emptyList()
    val topicClassName = topic.listenerClass.name
    val classes = registeredListenerClasses(isProjectLevel, topicClassName) +
                  localListenerClasses.filter { it.first == topicClassName }.map { it.second }
    val declared = classes.mapNotNull { listenerClass ->
      try {
        listenerInstances.computeIfAbsent(listenerClass) {
          instantiateComponent(listenerClass, listOfNotNull(owner as? Project))
        }
      }
      catch (t: Throwable) {
        LOG.error("Cannot create listener ${listenerClass.name} for $topic", t)
        null
      }
    }
    val subscribed = connections.flatMap { it.handlersOf(topic) }
    return declared + subscribed
  }

  fun dispose() {
    disposed = true
    connections.toList().forEach { Disposer.dispose(it) }
    parent?.children?.remove(this)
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
      subscriptions.clear()
      connections.remove(this)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(MessageBusImpl::class.java)
    private val appListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()
    private val projectListenerClasses = CopyOnWriteArrayList<Pair<String, Class<*>>>()

    @JvmStatic
    fun registerListenerClass(projectLevel: Boolean, topicClassName: String, listenerClass: Class<*>) {
      (if (projectLevel) projectListenerClasses else appListenerClasses).add(topicClassName to listenerClass)
    }

    private fun registeredListenerClasses(projectLevel: Boolean, topicClassName: String): List<Class<*>> =
      (if (projectLevel) projectListenerClasses else appListenerClasses).filter { it.first == topicClassName }.map { it.second }
  }
}
