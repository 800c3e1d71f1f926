// Stand-in for the IDE's bridge between Disposables and lifetimes (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.IdentityHashMap

fun Disposable.createLifetime(): LifetimeDefinition {
  val def = LifetimeDefinition()
  if (Disposer.isDisposed(this)) {
    def.terminate()
    return def
  }
  val child = object : Disposable {
    override fun dispose() {
      def.terminate()
    }

    override fun toString(): String = "lifetime of ${this@createLifetime}"
  }
  Disposer.register(this, child)
  def.onTermination { Disposer.dispose(child) }
  return def
}

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  val handle = addAction { Disposer.dispose(disposable) }
  if (handle != null) {
    Disposer.register(disposable, object : Disposable {
      override fun dispose() {
        removeAction(handle)
      }
    })
  }
  return disposable
}

private val cachedLifetimes = IdentityHashMap<Disposable, LifetimeDefinition>()

internal fun Disposable.sharedLifetime(): Lifetime {
  synchronized(cachedLifetimes) {
    cachedLifetimes[this]?.let { return it }
  }
  val def = createLifetime()
  if (!def.isAlive) return def
  synchronized(cachedLifetimes) {
    cachedLifetimes[this]?.let {
      def.terminate()
      return it
    }
    cachedLifetimes[this] = def
  }
  def.onTermination { synchronized(cachedLifetimes) { cachedLifetimes.remove(this, def) } }
  return def
}
