// Stand-in for the reactive framework's collection helpers (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  if (lifetime.isNotAlive || contains(value)) return
  add(value)
  lifetime.onTermination { remove(value) }
}
