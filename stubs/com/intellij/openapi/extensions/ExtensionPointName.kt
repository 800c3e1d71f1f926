// Stand-in for the IDE's extension points (com.intellij.openapi.extensions): extensions registered by the
// descriptor loader under an extension point name, created once on first use.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.instantiateComponent
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    @Suppress("UNCHECKED_CAST")
    get() = registrations(name).mapNotNull { it.instance() as T? }

  fun findFirstSafe(predicate: (T) -> Boolean): T? {
    for (extension in extensionList) {
      try {
        if (predicate(extension)) return extension
      }
      catch (t: Throwable) {
        LOG.error("Extension $extension of $name failed", t)
      }
    }
    return null
  }

  fun <R> computeSafeIfAny(processor: (T) -> R?): R? {
    for (extension in extensionList) {
      try {
        processor(extension)?.let { return it }
      }
      catch (t: Throwable) {
        LOG.error("Extension $extension of $name failed", t)
      }
    }
    return null
  }

  override fun toString(): String = name

  private class Registration(private val implementation: Class<*>?, @Volatile private var created: Any?) {
    fun instance(): Any? {
      created?.let { return it }
      return synchronized(this) {
        created ?: try {
          instantiateComponent(implementation!!, emptyList()).also { created = it }
        }
        catch (t: Throwable) {
          LOG.error("Cannot create extension ${implementation!!.name}", t)
          null
        }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ExtensionPointName::class.java)
    private val extensions = ConcurrentHashMap<String, CopyOnWriteArrayList<Registration>>()

    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

    private fun registrations(name: String): List<Registration> = extensions[name].orEmpty()

    @JvmStatic
    fun registerExtension(extensionPointName: String, implementation: Class<*>) {
      extensions.computeIfAbsent(extensionPointName) { CopyOnWriteArrayList() }.add(Registration(implementation, null))
    }

    @JvmStatic
    fun registerExtension(extensionPointName: String, instance: Any) {
      extensions.computeIfAbsent(extensionPointName) { CopyOnWriteArrayList() }.add(Registration(null, instance))
    }
  }
}
