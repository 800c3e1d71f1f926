// Stand-in for the IDE's service container (com.intellij.openapi.components): light services, registered
// services per application / project / client session, constructor injection and disposal with the container.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager : UserDataHolder, Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T?

  val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("Cannot find service ${T::class.java.name} in $this")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

/**
 * Creates the service on the calling thread without suspending, unlike the IDE's serviceAsync,
 * which suspends while the service is being initialized.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()

object ServiceRegistry {
  class Registration(val level: Service.Level, val serviceInterface: Class<*>, val implementation: Class<*>, val client: ClientKind?,
                     val preload: Boolean)

  val registrations = CopyOnWriteArrayList<Registration>()

  fun registerService(level: Service.Level, serviceInterface: Class<*>, implementation: Class<*>, client: ClientKind? = null,
                      preload: Boolean = false) {
    registrations.add(Registration(level, serviceInterface, implementation, client, preload))
  }
}

fun <T : Any> instantiateComponent(cls: Class<T>, available: List<Any>, scope: CoroutineScope? = null): T {
  for (constructor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
    val args = constructor.parameterTypes.map { type -> if (type == CoroutineScope::class.java) scope else available.firstOrNull(type::isInstance) }
    if (null in args) continue
    constructor.isAccessible = true
    try {
      return cls.cast(constructor.newInstance(*args.toTypedArray()))
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
  error("No suitable constructor in ${cls.name}")
}

private fun CoroutineScope.childScope(name: String) =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineName(name))

abstract class ComponentManagerImpl(private val level: Service.Level, parentScope: CoroutineScope) : UserDataHolderBase(), ComponentManager {
  val coroutineScope: CoroutineScope = parentScope.childScope("$level services")
  private val registered = ConcurrentHashMap<Class<*>, Class<*>>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  private val createdInOrder = CopyOnWriteArrayList<Any>()
  private val locks = ConcurrentHashMap<Class<*>, Any>()

  @Volatile
  final override var isDisposed: Boolean = false
    private set

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>) {
    registered[serviceInterface] = implementation
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    instances[serviceClass]?.let { return serviceClass.cast(it) }
    val candidates = ServiceRegistry.registrations.filter { it.level == level && it.serviceInterface == serviceClass }
    val session = this as? ClientSession
    val implementation = registered[serviceClass]
      ?: candidates.firstOrNull { if (session == null) it.client == null else it.client?.matches(session) == true }?.implementation
      ?: when {
        session != null -> return null
        candidates.isNotEmpty() -> {
          val current = if (this is Project) ClientSessionsManager.getProjectSession(this) else ClientSessionsManager.getAppSession()
          return current?.getService(serviceClass)
        }
        serviceClass.getAnnotation(Service::class.java)?.value?.let { it.isEmpty() || level in it } == true -> serviceClass
        else -> return null
      }
    synchronized(locks.computeIfAbsent(serviceClass) { Any() }) {
      instances[serviceClass]?.let { return serviceClass.cast(it) }
      val available = if (this is ClientProjectSession) listOf(this, project, appSession) else listOf(this)
      val instance = instantiateComponent(implementation, available, coroutineScope.childScope(implementation.name))
      instances[serviceClass] = instance
      createdInOrder.add(instance)
      return serviceClass.cast(instance)
    }
  }

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
    createdInOrder.reversed().forEach { if (it is Disposable) Disposer.dispose(it) }
  }
}
