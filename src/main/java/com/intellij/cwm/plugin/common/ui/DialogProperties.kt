package com.intellij.cwm.plugin.common.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The values a dialog's parts share; a value tells its listeners after it changes.
 */
class DialogProperties {
  class DialogProperty<T>(initial: T) {
    private var value: T = initial
    /**
     * Copy-on-write so a listener added while others are notified does not break the loop.
     */
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    fun get(): T = value

    fun set(newValue: T) {
      // Equal values (by equals) neither store nor notify.
      if (value == newValue) return
      value = newValue
      listeners.forEach { it(newValue) }
    }

    fun afterChange(listener: (T) -> Unit) {
      // Listeners are never removed; they last as long as the property.
      listeners.add(listener)
    }
  }

  fun <T> property(initial: T): DialogProperty<T> = DialogProperty(initial)
}
