// Stand-in for the protocol framework's property and task implementations (com.jetbrains.rd.framework.impl).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

open class RdProperty<T>(initial: T) : Property<T>(initial) {
  var isLocalChange = false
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

class RdTask<T> {
  val result = OptProperty<RdTaskResult<T>>()

  fun set(value: T) = result.set(RdTaskResult.Success(value))
}
