// Stand-in for the reactive framework's signals, properties and viewable collections (com.jetbrains.rd.util.reactive).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.AbstractMap
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

interface IMutablePropertyBase<T> : ISource<T> {
  fun set(newValue: T)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T

  val change: ISource<T>

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    val current = value
    change.advise(lifetime, handler)
    handler(current)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(lifetimes.next(), it) }
  }
}

interface IProperty<T> : IPropertyView<T>, IMutablePropertyBase<T> {
  override var value: T
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>

  val hasValue: Boolean get() = valueOrNull != null
  val valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("Property has no value")

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    val current = valueOrNull
    change.advise(lifetime, handler)
    if (current != null) handler(current)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(lifetimes.next(), it) }
  }
}

interface IOptProperty<T : Any> : IOptPropertyView<T>, IMutablePropertyBase<T>

internal class Subscribers<T> {
  private class Sub<T>(val handler: (T) -> Unit) {
    @Volatile
    var active = true
  }

  private val subs = CopyOnWriteArrayList<Sub<T>>()

  fun add(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    val sub = Sub(handler)
    subs.add(sub)
    lifetime.onTermination {
      sub.active = false
      subs.remove(sub)
    }
  }

  fun fire(value: T) {
    for (sub in subs) {
      if (sub.active) sub.handler(value)
    }
  }
}

open class Signal<T> : ISignal<T> {
  private val subscribers = Subscribers<T>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = subscribers.add(lifetime, handler)

  override fun fire(value: T) = subscribers.fire(value)
}

fun ISignal<Unit>.fire() = fire(Unit)

open class Property<T>(initial: T) : IProperty<T> {
  private val changeSignal = Signal<T>()

  @Volatile
  private var current: T = initial

  override var value: T
    get() = current
    set(newValue) = this.set(newValue)

  override val change: ISource<T> get() = changeSignal

  override fun set(newValue: T) {
    if (current == newValue) return
    current = newValue
    changeSignal.fire(newValue)
  }

  override fun toString(): String = "Property($current)"
}

open class OptProperty<T : Any>() : IOptProperty<T> {
  constructor(initial: T) : this() {
    current = initial
  }

  private val changeSignal = Signal<T>()

  @Volatile
  private var current: T? = null

  override val valueOrNull: T? get() = current

  override val change: ISource<T> get() = changeSignal

  override fun set(newValue: T) {
    if (current == newValue) return
    current = newValue
    changeSignal.fire(newValue)
  }

  override fun toString(): String = "OptProperty(${current ?: "<no value>"})"
}

interface IViewableMap<K, V> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key) {
      override fun toString() = "Add($key: $newValue)"
    }

    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key) {
      override fun toString() = "Update($key: $oldValue -> $newValue)"
    }

    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key) {
      override fun toString() = "Remove($key: $oldValue)"
    }

    val newValueOpt: V?
      get() = when (this) {
        is Add -> newValue
        is Update -> newValue
        is Remove -> null
      }

    val oldValueOpt: V?
      get() = when (this) {
        is Add -> null
        is Update -> oldValue
        is Remove -> oldValue
      }
  }

  val change: ISource<Event<K, V>>

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> {
          val def = lifetime.createNested()
          lifetimes.put(event.key, def)?.terminate()
          handler(def, AbstractMap.SimpleImmutableEntry(event.key, event.newValue))
        }
        is Event.Update -> {
          lifetimes.remove(event.key)?.terminate()
          val def = lifetime.createNested()
          lifetimes[event.key] = def
          handler(def, AbstractMap.SimpleImmutableEntry(event.key, event.newValue))
        }
        is Event.Remove -> lifetimes.remove(event.key)?.terminate()
      }
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) =
    view(lifetime) { lt: Lifetime, entry: Map.Entry<K, V> -> handler(lt, entry.key, entry.value) }
}

interface IMutableViewableMap<K, V> : MutableMap<K, V>, IViewableMap<K, V> {
  val changing: Boolean
}

open class ViewableMap<K, V> : IMutableViewableMap<K, V> {
  private val map = LinkedHashMap<K, V>()
  private val changeSignal = Signal<IViewableMap.Event<K, V>>()
  private var changeDepth = 0

  override val changing: Boolean get() = changeDepth > 0

  override val change: ISource<IViewableMap.Event<K, V>> get() = changeSignal

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (lifetime.isNotAlive) return
    val snapshot = map.entries.map { it.key to it.value }
    changeSignal.advise(lifetime, handler)
    for ((key, value) in snapshot) {
      if (lifetime.isNotAlive) return
      if (map.containsKey(key) && map[key] == value) handler(IViewableMap.Event.Add(key, value))
    }
  }

  private fun fire(event: IViewableMap.Event<K, V>) {
    changeDepth++
    try {
      changeSignal.fire(event)
    }
    finally {
      changeDepth--
    }
  }

  override val size: Int get() = map.size
  override fun isEmpty(): Boolean = map.isEmpty()
  override fun containsKey(key: K): Boolean = map.containsKey(key)
  override fun containsValue(value: V): Boolean = map.containsValue(value)
  override fun get(key: K): V? = map[key]

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = Collections.unmodifiableMap(map).entries
  override val keys: MutableSet<K> get() = Collections.unmodifiableMap(map).keys
  override val values: MutableCollection<V> get() = Collections.unmodifiableMap(map).values

  override fun put(key: K, value: V): V? {
    if (map.containsKey(key)) {
      val old = map[key]
      if (old == value) return old
      map[key] = value
      @Suppress("UNCHECKED_CAST")
      fire(IViewableMap.Event.Update(key, old as V, value))
      return old
    }
    map[key] = value
    fire(IViewableMap.Event.Add(key, value))
    return null
  }

  override fun remove(key: K): V? {
    if (!map.containsKey(key)) return null
    val old = map.remove(key)
    @Suppress("UNCHECKED_CAST")
    fire(IViewableMap.Event.Remove(key, old as V))
    return old
  }

  override fun putAll(from: Map<out K, V>) {
    for ((key, value) in from) put(key, value)
  }

  override fun clear() {
    for (key in map.keys.toList()) remove(key)
  }

  override fun equals(other: Any?): Boolean = other is Map<*, *> && map == other
  override fun hashCode(): Int = map.hashCode()
  override fun toString(): String = map.toString()
}

enum class AddRemove { Add, Remove }

interface IViewableSet<T> : Set<T>, ISource<IViewableSet.Event<T>> {
  data class Event<T>(val kind: AddRemove, val value: T)

  val change: ISource<Event<T>>

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = HashMap<T, LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event.kind) {
        AddRemove.Add -> {
          val def = lifetime.createNested()
          lifetimes.put(event.value, def)?.terminate()
          handler(def, event.value)
        }
        AddRemove.Remove -> lifetimes.remove(event.value)?.terminate()
      }
    }
  }
}

interface IMutableViewableSet<T> : MutableSet<T>, IViewableSet<T>

open class ViewableSet<T> : AbstractMutableSet<T>(), IMutableViewableSet<T> {
  private val set = LinkedHashSet<T>()
  private val changeSignal = Signal<IViewableSet.Event<T>>()

  override val change: ISource<IViewableSet.Event<T>> get() = changeSignal

  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    if (lifetime.isNotAlive) return
    val snapshot = set.toList()
    changeSignal.advise(lifetime, handler)
    for (value in snapshot) {
      if (lifetime.isNotAlive) return
      if (set.contains(value)) handler(IViewableSet.Event(AddRemove.Add, value))
    }
  }

  override val size: Int get() = set.size
  override fun contains(element: T): Boolean = set.contains(element)

  override fun add(element: T): Boolean {
    if (!set.add(element)) return false
    changeSignal.fire(IViewableSet.Event(AddRemove.Add, element))
    return true
  }

  override fun remove(element: T): Boolean {
    if (!set.remove(element)) return false
    changeSignal.fire(IViewableSet.Event(AddRemove.Remove, element))
    return true
  }

  override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
    private val inner = set.toList().iterator()
    private var last: T? = null
    private var hasLast = false

    override fun hasNext(): Boolean = inner.hasNext()

    override fun next(): T = inner.next().also {
      last = it
      hasLast = true
    }

    override fun remove() {
      check(hasLast)
      hasLast = false
      @Suppress("UNCHECKED_CAST")
      this@ViewableSet.remove(last as T)
    }
  }
}

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index) {
      override fun toString() = "Add($index: $newValue)"
    }

    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index) {
      override fun toString() = "Update($index: $oldValue -> $newValue)"
    }

    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index) {
      override fun toString() = "Remove($index: $oldValue)"
    }

    val newValueOpt: T?
      get() = when (this) {
        is Add -> newValue
        is Update -> newValue
        is Remove -> null
      }
  }

  val change: ISource<Event<T>>

  fun view(lifetime: Lifetime, handler: (Lifetime, Pair<Int, T>) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = ArrayList<LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> {
          val def = lifetime.createNested()
          lifetimes.add(event.index, def)
          handler(def, event.index to event.newValue)
        }
        is Event.Update -> {
          lifetimes[event.index].terminate()
          val def = lifetime.createNested()
          lifetimes[event.index] = def
          handler(def, event.index to event.newValue)
        }
        is Event.Remove -> lifetimes.removeAt(event.index).terminate()
      }
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) =
    view(lifetime) { lt: Lifetime, pair: Pair<Int, T> -> handler(lt, pair.first, pair.second) }
}

interface IMutableViewableList<T> : MutableList<T>, IViewableList<T>

open class ViewableList<T> : AbstractMutableList<T>(), IMutableViewableList<T> {
  private val list = ArrayList<T>()
  private val changeSignal = Signal<IViewableList.Event<T>>()

  override val change: ISource<IViewableList.Event<T>> get() = changeSignal

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (lifetime.isNotAlive) return
    val snapshot = list.toList()
    for ((index, value) in snapshot.withIndex()) handler(IViewableList.Event.Add(index, value))
    changeSignal.advise(lifetime, handler)
  }

  override val size: Int get() = list.size
  override fun get(index: Int): T = list[index]

  override fun add(index: Int, element: T) {
    list.add(index, element)
    modCount++
    changeSignal.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val old = list.removeAt(index)
    modCount++
    changeSignal.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun set(index: Int, element: T): T {
    val old = list.set(index, element)
    if (old != element) changeSignal.fire(IViewableList.Event.Update(index, old, element))
    return old
  }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<T>) =
  advise(lifetime) { target.set(it) }

fun <TSrc, TDst> ISource<TSrc>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<TDst>, tf: (TSrc) -> TDst) =
  advise(lifetime) { target.set(tf(it)) }

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: ISignal<T>) =
  advise(lifetime) { target.fire(it) }

fun <TSrc, TDst> ISource<TSrc>.flowInto(lifetime: Lifetime, target: ISignal<TDst>, tf: (TSrc) -> TDst) =
  advise(lifetime) { target.fire(tf(it)) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  view(lifetime) { lt, value -> if (value) action(lt) }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  view(lifetime) { lt, value -> if (!value) action(lt) }

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  if (lifetime.isNotAlive) return
  val once = lifetime.createNested()
  advise(once) {
    if (once.terminate()) handler(it)
  }
}

fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, value -> if (value != null) handler(lt, value) }

fun <T> IProperty<T?>.setValue(lifetime: Lifetime, value: T?) {
  if (lifetime.isNotAlive) return
  set(value)
  lifetime.onTermination {
    if (this.value == value) set(null)
  }
}
