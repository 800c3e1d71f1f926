// Stand-in for the reactive framework's collection helpers (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

/**
 * Adds [value] for as long as [lifetime] lasts and removes it when the lifetime ends. A value that is
 * already present is not added a second time (and stays owned by whoever added it).
 */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  if (lifetime.isNotAlive) return
  if (contains(value)) return
  add(value)
  lifetime.onTermination { remove(value) }
}
