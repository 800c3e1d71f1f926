// Stand-in for the IDE's small utilities (com.intellij.openapi.util): Key, user data holders, the Disposer
// tree and ActionCallback.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.util.lang.CompoundRuntimeException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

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

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      check(parent !in disposed) { "Parent $parent is already disposed, cannot register $child" }
      parents.put(child, parent)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { mutableListOf() }.add(child)
    }
  }

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString(): String = debugName
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    val failures = toDispose.asReversed().mapNotNull { runCatching { dispose(it) }.exceptionOrNull() } +
                   listOfNotNull(runCatching { disposable.dispose() }.exceptionOrNull())
    synchronized(this) { parents.remove(disposable)?.let { children[it]?.remove(disposable) } }
    CompoundRuntimeException.throwIfNotEmpty(failures)
  }
}

/**
 * setDone only returns this; the IDE's ActionCallback records that it is done and runs the
 * callbacks registered through doWhenDone.
 */
open class ActionCallback {
  fun setDone(): ActionCallback = this
}
