// Stand-in for the reactive framework's lifetimes (com.jetbrains.rd.util.lifetime).
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.diagnostic.Logger

sealed class Lifetime {
  companion object {
    @JvmField
    val Eternal: Lifetime = LifetimeDefinition()

    val eternal: Lifetime get() = Eternal
  }

  @Volatile
  var isAlive = true
    private set
  private val actions = LinkedHashSet<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    addAction(action)
  }

  fun createNested() = LifetimeDefinition().also { attachChild(it) }

  // Returns the handle for removeAction; null when the action ran at once (not alive) or never runs (eternal).
  internal fun addAction(action: () -> Unit): Any? {
    if (this === Eternal) return null
    val entry: () -> Unit = { action() }
    if (synchronized(this) { isAlive && actions.add(entry) }) return entry
    runAction(entry)
    return null
  }

  internal fun removeAction(handle: Any?) {
    synchronized(this) { actions.remove(handle) }
  }

  // A child ends with its parent, in reverse order of adding among the parent's actions and children.
  internal fun attachChild(child: Lifetime) {
    val handle = addAction { child.terminateLifetime() }
    child.addAction { removeAction(handle) }
  }

  internal fun terminateLifetime(): Boolean {
    val acts = synchronized(this) {
      if (!isAlive) return false
      isAlive = false
      actions.toList().also { actions.clear() }
    }
    acts.asReversed().forEach { runAction(it) }
    return true
  }

  private fun runAction(action: () -> Unit) {
    try {
      action()
    }
    catch (t: Throwable) {
      Logger.getInstance(Lifetime::class.java).error("Lifetime termination action failed", t)
    }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.intersect(other: Lifetime) = LifetimeDefinition().also {
  attachChild(it)
  other.attachChild(it)
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next() = LifetimeDefinition().also {
    replaceCurrent(it)
    parent.attachChild(it)
  }

  fun terminateCurrent() = replaceCurrent(null)

  private fun replaceCurrent(next: LifetimeDefinition?) {
    synchronized(this) { current.also { current = next } }?.terminate()
  }
}
