// Stand-in for the reactive framework's signals, properties and viewable collections (com.jetbrains.rd.util.reactive).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.AbstractMap.SimpleImmutableEntry
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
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
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(lifetimes.next(), it) }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(newValue: T)
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    val entry: (T) -> Unit = { handler(it) }
    handlers.add(entry)
    lifetime.onTermination { handlers.remove(entry) }
  }

  override fun fire(value: T) = handlers.forEach { if (it in handlers) it(value) }
}

open class Property<T>(initial: T) : IProperty<T> {
  @Volatile
  private var current = initial

  override val change = Signal<T>()
  override var value: T
    get() = current
    set(newValue) = set(newValue)

  override fun set(newValue: T) {
    if (current == newValue) return
    current = newValue
    change.fire(newValue)
  }
}

open class OptProperty<T : Any>(initial: T? = null) : IOptPropertyView<T> {
  private val property = Property(initial)

  override val valueOrNull: T? get() = property.value
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { if (it != null) handler(it) }

  fun set(newValue: T) = property.set(newValue)
}

interface IViewableMap<K, V> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

    val newValueOpt: V? get() = (this as? Add)?.newValue ?: (this as? Update)?.newValue
  }

  val change: ISource<Event<K, V>>

  @Suppress("UNCHECKED_CAST")
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) =
    viewByKey(lifetime, { it.key }, { it !is Event.Remove }) { lt, e -> handler(lt, SimpleImmutableEntry(e.key, e.newValueOpt as V)) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) =
    view(lifetime) { lt: Lifetime, entry: Map.Entry<K, V> -> handler(lt, entry.key, entry.value) }
}

interface IMutableViewableMap<K, V> : MutableMap<K, V>, IViewableMap<K, V> {
  val changing: Boolean
}

open class ViewableMap<K, V> private constructor(private val map: MutableMap<K, V>) : IMutableViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  private var changeDepth = 0

  override val changing get() = changeDepth > 0
  override val change = Signal<IViewableMap.Event<K, V>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (lifetime.isNotAlive) return
    val snapshot = map.toList()
    change.advise(lifetime, handler)
    for ((key, value) in snapshot) {
      if (lifetime.isAlive && map.containsKey(key) && map[key] == value) handler(IViewableMap.Event.Add(key, value))
    }
  }

  private fun fire(event: IViewableMap.Event<K, V>) {
    changeDepth++
    try {
      change.fire(event)
    }
    finally {
      changeDepth--
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun put(key: K, value: V): V? {
    val had = map.containsKey(key)
    val old = map.put(key, value)
    if (!had) fire(IViewableMap.Event.Add(key, value))
    else if (old != value) fire(IViewableMap.Event.Update(key, old as V, value))
    return old
  }

  @Suppress("UNCHECKED_CAST")
  override fun remove(key: K): V? {
    if (!map.containsKey(key)) return null
    val old = map.remove(key)
    fire(IViewableMap.Event.Remove(key, old as V))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (key, value) -> put(key, value) }
  override fun clear() = map.keys.toList().forEach { remove(it) }
}

// Each added key is viewed under its own lifetime, which ends with the next event of that key.
internal fun <E, K> ISource<E>.viewByKey(lifetime: Lifetime, key: (E) -> K, isAdded: (E) -> Boolean, handler: (Lifetime, E) -> Unit) {
  val lifetimes = HashMap<K, LifetimeDefinition>()
  advise(lifetime) { event ->
    lifetimes.remove(key(event))?.terminate()
    if (isAdded(event)) handler(lifetime.createNested().also { lifetimes[key(event)] = it }, event)
  }
}

enum class AddRemove { Add, Remove }

interface IViewableSet<T> : Set<T>, ISource<IViewableSet.Event<T>> {
  data class Event<T>(val kind: AddRemove, val value: T)

  val change: ISource<Event<T>>

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
    viewByKey(lifetime, { it.value }, { it.kind == AddRemove.Add }) { lt, event -> handler(lt, event.value) }
}

open class ViewableSet<T> : AbstractMutableSet<T>(), IViewableSet<T> {
  private val set = LinkedHashSet<T>()

  override val change = Signal<IViewableSet.Event<T>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    if (lifetime.isNotAlive) return
    set.toList().forEach { handler(IViewableSet.Event(AddRemove.Add, it)) }
    change.advise(lifetime, handler)
  }

  override val size get() = set.size
  override fun contains(element: T) = set.contains(element)
  override fun add(element: T) = set.add(element).also { if (it) change.fire(IViewableSet.Event(AddRemove.Add, element)) }
  override fun remove(element: T) = set.remove(element).also { if (it) change.fire(IViewableSet.Event(AddRemove.Remove, element)) }

  override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
    private val inner = set.toList().iterator()
    private var last: T? = null

    override fun hasNext() = inner.hasNext()
    override fun next() = inner.next().also { last = it }

    @Suppress("UNCHECKED_CAST")
    override fun remove() {
      this@ViewableSet.remove(last as T)
    }
  }
}

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }

  val change: ISource<Event<T>>

  fun view(lifetime: Lifetime, handler: (Lifetime, Pair<Int, T>) -> Unit) {
    val lifetimes = ArrayList<LifetimeDefinition>()
    advise(lifetime) { event ->
      val newValue = when (event) {
        is Event.Add -> event.newValue.also { lifetimes.add(event.index, lifetime.createNested()) }
        is Event.Update -> event.newValue.also { lifetimes.set(event.index, lifetime.createNested()).terminate() }
        is Event.Remove -> {
          lifetimes.removeAt(event.index).terminate()
          return@advise
        }
      }
      handler(lifetimes[event.index], event.index to newValue)
    }
  }
}

open class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val list = ArrayList<T>()

  override val change = Signal<IViewableList.Event<T>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (lifetime.isNotAlive) return
    list.toList().forEachIndexed { index, value -> handler(IViewableList.Event.Add(index, value)) }
    change.advise(lifetime, handler)
  }

  override val size get() = list.size
  override fun get(index: Int) = list[index]

  override fun add(index: Int, element: T) {
    list.add(index, element)
    change.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int) = list.removeAt(index).also { change.fire(IViewableList.Event.Remove(index, it)) }

  override fun set(index: Int, element: T) = list.set(index, element).also {
    if (it != element) change.fire(IViewableList.Event.Update(index, it, element))
  }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun <TSrc, TDst> ISource<TSrc>.flowInto(lifetime: Lifetime, target: ISignal<TDst>, tf: (TSrc) -> TDst) =
  advise(lifetime) { target.fire(tf(it)) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  view(lifetime) { lt, value -> if (value) action(lt) }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  view(lifetime) { lt, value -> if (!value) action(lt) }

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once) { if (once.terminate()) handler(it) }
}

fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, value -> if (value != null) handler(lt, value) }

fun <T> IProperty<T?>.setValue(lifetime: Lifetime, value: T?) {
  if (lifetime.isNotAlive) return
  set(value)
  lifetime.onTermination { if (this.value == value) set(null) }
}
