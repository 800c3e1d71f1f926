// Stand-in for the IDE's bridge between Disposables and lifetimes (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.IdentityHashMap

fun Disposable.createLifetime(): LifetimeDefinition {
  val def = Lifetime.Eternal.createNested()
  if (Disposer.isDisposed(this)) {
    def.terminate()
  }
  else {
    val child = Disposable { def.terminate() }
    Disposer.register(this, child)
    def.onTermination { Disposer.dispose(child) }
  }
  return def
}

fun Lifetime.createNestedDisposable(): Disposable =
  Disposer.newDisposable("lifetimeToDisposable").also { onTermination { Disposer.dispose(it) } }

private val cachedLifetimes = IdentityHashMap<Disposable, Lifetime>()

internal fun Disposable.sharedLifetime(): Lifetime = synchronized(cachedLifetimes) {
  cachedLifetimes.getOrPut(this) {
    createLifetime().also { it.onTermination { synchronized(cachedLifetimes) { cachedLifetimes.remove(this) } } }
  }
}
