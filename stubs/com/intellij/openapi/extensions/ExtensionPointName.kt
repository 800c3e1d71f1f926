// Stand-in for the IDE's extension points (com.intellij.openapi.extensions): extensions registered by the
// descriptor loader under an extension point name, created once on first use.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.instantiateComponent
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = extensions[name].orEmpty().mapNotNull { it.value as T? }

  fun findFirstSafe(predicate: (T) -> Boolean): T? = computeSafeIfAny { it.takeIf(predicate) }

  fun <R> computeSafeIfAny(processor: (T) -> R?): R? {
    for (extension in extensionList) {
      // Every Throwable is logged and skipped here, while the IDE rethrows
      // ProcessCanceledException.
      try {
        processor(extension)?.let { return it }
      }
      catch (t: Throwable) {
        LOG.error("Extension $extension of $name failed", t)
      }
    }
    return null
  }

  companion object {
    private val LOG = Logger.getInstance(ExtensionPointName::class.java)
    private val extensions = ConcurrentHashMap<String, CopyOnWriteArrayList<Lazy<Any?>>>()

    private fun add(extensionPointName: String, extension: Lazy<Any?>) {
      extensions.computeIfAbsent(extensionPointName) { CopyOnWriteArrayList() }.add(extension)
    }

    fun registerExtension(extensionPointName: String, implementation: Class<*>) = add(extensionPointName, lazy {
      runCatching { instantiateComponent(implementation, emptyList()) }.onFailure { LOG.error("Cannot create extension ${implementation.name}", it) }.getOrNull()
    })

    fun registerExtension(extensionPointName: String, instance: Any) = add(extensionPointName, lazyOf(instance))
  }
}
