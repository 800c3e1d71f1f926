// Stand-in for the IDE's compound exception (com.intellij.util.lang): several failures thrown as one.
package com.intellij.util.lang

class CompoundRuntimeException(val exceptions: List<Throwable>) : RuntimeException(exceptions.firstOrNull()) {
  init {
    exceptions.drop(1).forEach { addSuppressed(it) }
  }

  override val message: String
    get() = exceptions.joinToString("\n") { it.toString() }

  companion object {
    @JvmStatic
    fun throwIfNotEmpty(throwables: List<Throwable>?) {
      if (throwables.isNullOrEmpty()) return
      if (throwables.size == 1) throw throwables[0]
      throw CompoundRuntimeException(throwables.toList())
    }
  }
}
