// Stand-in for the reactive framework's lifetimes (com.jetbrains.rd.util.lifetime).
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.diagnostic.Logger

sealed class Lifetime {
  companion object {
    @JvmField
    val Eternal: Lifetime = LifetimeDefinition(true)

    val eternal: Lifetime get() = Eternal
  }

  abstract val isAlive: Boolean

  abstract fun onTermination(action: () -> Unit)

  abstract fun createNested(): LifetimeDefinition

  internal abstract fun addAction(action: () -> Unit): Any?

  internal abstract fun removeAction(handle: Any?)

  internal abstract fun attachChild(child: LifetimeDefinition)
}

class LifetimeDefinition internal constructor(private val isEternal: Boolean) : Lifetime() {
  constructor() : this(false)

  private class Action(val run: () -> Unit)

  private enum class State { ALIVE, TERMINATING, TERMINATED }

  @Volatile
  private var state = State.ALIVE
  private val children = LinkedHashSet<LifetimeDefinition>()
  private val actions = LinkedHashSet<Action>()
  private val parents = ArrayList<LifetimeDefinition>(1)

  val lifetime: Lifetime get() = this

  override val isAlive: Boolean get() = state == State.ALIVE

  override fun onTermination(action: () -> Unit) {
    addAction(action)
  }

  override fun createNested(): LifetimeDefinition {
    val child = LifetimeDefinition()
    attachChild(child)
    return child
  }

  override fun addAction(action: () -> Unit): Any? {
    if (isEternal) return null
    val entry = Action(action)
    val added = synchronized(this) { state == State.ALIVE && actions.add(entry) }
    if (!added) {
      runAction(entry)
      return null
    }
    return entry
  }

  override fun removeAction(handle: Any?) {
    if (handle !is Action) return
    synchronized(this) { actions.remove(handle) }
  }

  override fun attachChild(child: LifetimeDefinition) {
    if (isEternal) return
    val added = synchronized(this) {
      if (state == State.ALIVE) {
        synchronized(child) {
          if (child.state == State.ALIVE) {
            children.add(child)
            child.parents.add(this)
          }
        }
        true
      }
      else false
    }
    if (!added) child.terminate()
  }

  fun terminate(): Boolean {
    if (isEternal) return false
    val kids: List<LifetimeDefinition>
    val acts: List<Action>
    synchronized(this) {
      if (state != State.ALIVE) return false
      state = State.TERMINATING
      kids = children.toList()
      children.clear()
      acts = actions.toList()
      actions.clear()
    }
    for (kid in kids.asReversed()) kid.terminate()
    for (act in acts.asReversed()) runAction(act)
    val ps = synchronized(this) {
      state = State.TERMINATED
      parents.toList().also { parents.clear() }
    }
    for (parent in ps) synchronized(parent) { parent.children.remove(this) }
    return true
  }

  private fun runAction(action: Action) {
    try {
      action.run()
    }
    catch (t: Throwable) {
      Logger.getInstance(LifetimeDefinition::class.java).error("Lifetime termination action failed", t)
    }
  }

  override fun toString(): String = if (isEternal) "Lifetime.Eternal" else "LifetimeDefinition(${state.name.lowercase()})"
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.intersect(other: Lifetime): LifetimeDefinition {
  val def = LifetimeDefinition()
  attachChild(def)
  other.attachChild(def)
  return def
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    val def = LifetimeDefinition()
    val previous = synchronized(this) { current.also { current = def } }
    previous?.terminate()
    parent.attachChild(def)
    return def
  }

  fun terminateCurrent() {
    val previous = synchronized(this) { current.also { current = null } }
    previous?.terminate()
  }
}
