// Stand-in for the IDE's compound exception (com.intellij.util.lang): several failures thrown as one.
package com.intellij.util.lang

class CompoundRuntimeException(exceptions: List<Throwable>) : RuntimeException(exceptions.joinToString("\n"), exceptions.first()) {
  init {
    exceptions.drop(1).forEach { addSuppressed(it) }
  }

  companion object {
    fun throwIfNotEmpty(throwables: List<Throwable>?) {
      if (throwables.isNullOrEmpty()) return
      throw throwables.singleOrNull() ?: CompoundRuntimeException(throwables)
    }
  }
}
