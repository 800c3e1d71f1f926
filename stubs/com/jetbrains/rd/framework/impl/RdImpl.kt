// Stand-in for the protocol framework's property and task implementations (com.jetbrains.rd.framework.impl).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

open class RdProperty<T>(initial: T) : Property<T>(initial) {
  var isLocalChange: Boolean = false
    private set

  override fun set(newValue: T) = setWithOrigin(newValue, local = true)

  fun onWireReceived(newValue: T) = setWithOrigin(newValue, local = false)

  private fun setWithOrigin(newValue: T, local: Boolean) {
    val previous = isLocalChange
    isLocalChange = local
    try {
      super.set(newValue)
    }
    finally {
      isLocalChange = previous
    }
  }
}

class RdTask<T> : IRdTask<T> {
  private val resultProperty = OptProperty<RdTaskResult<T>>()
  private var done = false

  override val result: IOptPropertyView<RdTaskResult<T>> get() = resultProperty

  fun set(value: T) = setResult(RdTaskResult.Success(value))

  fun setCancelled() = setResult(RdTaskResult.Cancelled)

  fun setFault(error: Throwable) = setResult(RdTaskResult.Fault(error))

  private fun setResult(result: RdTaskResult<T>) {
    synchronized(this) {
      check(!done) { "Task result is already set: ${resultProperty.valueOrNull}" }
      done = true
    }
    resultProperty.set(result)
  }
}
