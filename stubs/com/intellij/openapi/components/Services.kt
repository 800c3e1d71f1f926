// Stand-in for the IDE's service container (com.intellij.openapi.components): light services, registered
// services per application / project / client session, constructor injection and disposal with the container.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import java.lang.reflect.Constructor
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

inline fun <reified T : Any> ComponentManager.service(): T {
  val serviceClass = T::class.java
  return getService(serviceClass) ?: error("Cannot find service ${serviceClass.name} in $this")
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()

suspend inline fun <reified T : Any> serviceAsync(): T = service()

object ServiceRegistry {
  class Registration(val level: Service.Level, val serviceInterface: Class<*>, val implementation: Class<*>, val client: ClientKind?)

  private val registrations = CopyOnWriteArrayList<Registration>()

  fun registerService(level: Service.Level, serviceInterface: Class<*>, implementation: Class<*>, client: ClientKind? = null) {
    registrations.add(Registration(level, serviceInterface, implementation, client))
  }

  fun registrationsFor(level: Service.Level, serviceInterface: Class<*>): List<Registration> =
    registrations.filter { it.level == level && it.serviceInterface == serviceInterface }
}

fun <T : Any> instantiateComponent(cls: Class<T>, available: List<Any>, scope: CoroutineScope? = null): T {
  val constructors = cls.declaredConstructors.filter { !it.isSynthetic }.sortedByDescending { it.parameterCount }
  for (constructor in constructors) {
    val args = constructor.parameterTypes.map { type ->
      when {
        type == CoroutineScope::class.java -> scope
        else -> available.firstOrNull { type.isInstance(it) }
      }
    }
    if (args.any { it == null }) continue
    @Suppress("UNCHECKED_CAST")
    constructor as Constructor<T>
    constructor.isAccessible = true
    try {
      return constructor.newInstance(*args.toTypedArray())
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
  error("No suitable constructor in ${cls.name} (available: ${available.map { it.javaClass.simpleName }})")
}

class ServiceContainer(
  private val owner: ComponentManager,
  private val level: Service.Level,
  parentScope: CoroutineScope,
  private val injectable: () -> List<Any>,
) {
  val coroutineScope: CoroutineScope =
    CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job) + CoroutineName("$level services"))

  private val localRegistrations = ConcurrentHashMap<Class<*>, Class<*>>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  private val createdInOrder = CopyOnWriteArrayList<Pair<Any, CoroutineScope>>()
  private val locks = ConcurrentHashMap<Class<*>, Any>()
  @Volatile
  var isDisposed: Boolean = false
    private set

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>) {
    localRegistrations[serviceInterface] = implementation
  }

  fun <T : Any> getService(serviceClass: Class<T>): T? {
    instances[serviceClass]?.let { return serviceClass.cast(it) }

    val clientSession = owner as? ClientSession
    val registrations = ServiceRegistry.registrationsFor(level, serviceClass)
    val implementation: Class<*> = localRegistrations[serviceClass]
      ?: if (clientSession != null) {
        registrations.firstOrNull { it.client != null && it.client.matches(clientSession) }?.implementation ?: return null
      }
      else {
        val plain = registrations.firstOrNull { it.client == null }
        when {
          plain != null -> plain.implementation
          registrations.isNotEmpty() -> return delegateToCurrentClient(serviceClass)
          isLightService(serviceClass) -> serviceClass
          else -> return null
        }
      }

    synchronized(locks.computeIfAbsent(serviceClass) { Any() }) {
      instances[serviceClass]?.let { return serviceClass.cast(it) }
      check(!isDisposed) { "Container $owner is already disposed, cannot create ${serviceClass.name}" }
      val stack = creationStack.get()
      check(serviceClass !in stack) { "Cyclic service initialization: ${(stack + serviceClass).joinToString(" -> ") { it.name }}" }
      stack.add(serviceClass)
      try {
        val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job) +
                                   CoroutineName(implementation.name))
        val instance = instantiateComponent(implementation, injectable(), scope)
        instances[serviceClass] = instance
        createdInOrder.add(instance to scope)
        return serviceClass.cast(instance)
      }
      finally {
        stack.removeAt(stack.size - 1)
      }
    }
  }

  private fun <T : Any> delegateToCurrentClient(serviceClass: Class<T>): T? {
    val session: ClientSession? = when (owner) {
      is Project -> ClientSessionsManager.getProjectSession(owner)
      else -> ClientSessionsManager.getAppSession()
    }
    return session?.getService(serviceClass)
  }

  private fun isLightService(serviceClass: Class<*>): Boolean {
    val annotation = serviceClass.getAnnotation(Service::class.java) ?: return false
    return annotation.value.isEmpty() || level in annotation.value
  }

  fun dispose() {
    if (isDisposed) return
    isDisposed = true
    for ((instance, scope) in createdInOrder.reversed()) {
      try {
        if (instance is Disposable) Disposer.dispose(instance)
      }
      finally {
        scope.cancel()
      }
    }
    createdInOrder.clear()
    instances.clear()
    coroutineScope.cancel()
  }

  companion object {
    private val creationStack = ThreadLocal.withInitial { ArrayList<Class<*>>() }

    fun injectablesFor(owner: ComponentManager): List<Any> = when (owner) {
      is ClientProjectSession -> listOf(owner, owner.project, owner.appSession)
      is ClientAppSession -> listOf(owner)
      is Project -> listOf(owner)
      else -> emptyList()
    }
  }
}
