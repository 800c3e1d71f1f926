// Stand-in for the protocol framework's protocol and task types (com.jetbrains.rd.framework).
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IViewableSet
import com.jetbrains.rd.util.reactive.ViewableSet

interface IProtocol {
  val name: String

  val outOfSyncModels: IViewableSet<String>
}

open class Protocol(override val name: String) : IProtocol {
  override val outOfSyncModels: ViewableSet<String> = ViewableSet()

  override fun toString(): String = "Protocol($name)"
}

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>() {
    override fun toString() = "Success($value)"
  }

  object Cancelled : RdTaskResult<Nothing>() {
    override fun toString() = "Cancelled"
  }

  class Fault(val error: Throwable) : RdTaskResult<Nothing>() {
    override fun toString() = "Fault($error)"
  }
}

interface IRdTask<T> {
  val result: IOptPropertyView<RdTaskResult<T>>
}
