// Stand-in for the IDE's small utilities (com.intellij.openapi.util): Key, user data holders, the Disposer
// tree and ActionCallback.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = userData.putIfAbsent(key, value) as T? ?: value
}

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())
  private val lock = Any()

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(lock) {
      check(parent !in disposed) { "Parent $parent is already disposed, cannot register $child" }
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { mutableListOf() }.add(child)
      parents[child] = parent
    }
  }

  @JvmStatic
  @JvmOverloads
  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString(): String = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String): Disposable = newDisposable(debugName).also { register(parent, it) }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(lock) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val toDispose: List<Disposable> = synchronized(lock) {
      if (disposable in disposed) return
      disposed.add(disposable)
      children.remove(disposable).orEmpty()
    }
    var error: Throwable? = null
    for (child in toDispose.asReversed()) {
      try {
        dispose(child)
      }
      catch (t: Throwable) {
        if (error == null) error = t else error.addSuppressed(t)
      }
    }
    try {
      disposable.dispose()
    }
    catch (t: Throwable) {
      if (error == null) error = t else error.addSuppressed(t)
    }
    synchronized(lock) {
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
    }
    if (error != null) throw error
  }
}

open class ActionCallback {
  private enum class State { PENDING, DONE, REJECTED }

  @Volatile
  private var state = State.PENDING
  private val onDone = CopyOnWriteArrayList<Runnable>()
  private val onRejected = CopyOnWriteArrayList<Runnable>()

  val isDone: Boolean get() = state == State.DONE
  val isRejected: Boolean get() = state == State.REJECTED
  val isProcessed: Boolean get() = state != State.PENDING

  fun setDone(): ActionCallback = finish(State.DONE, onDone)

  fun setRejected(): ActionCallback = finish(State.REJECTED, onRejected)

  private fun finish(newState: State, callbacks: List<Runnable>): ActionCallback {
    synchronized(this) {
      if (state != State.PENDING) return this
      state = newState
    }
    callbacks.forEach { it.run() }
    onDone.clear()
    onRejected.clear()
    return this
  }

  fun doWhenDone(runnable: Runnable): ActionCallback = addCallback(State.DONE, onDone, runnable)

  fun doWhenRejected(runnable: Runnable): ActionCallback = addCallback(State.REJECTED, onRejected, runnable)

  private fun addCallback(target: State, callbacks: MutableList<Runnable>, runnable: Runnable): ActionCallback {
    synchronized(this) {
      if (state == State.PENDING) {
        callbacks.add(runnable)
        return this
      }
    }
    if (state == target) runnable.run()
    return this
  }
}
