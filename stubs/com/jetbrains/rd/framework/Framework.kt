// Stand-in for the protocol framework's protocol and task types (com.jetbrains.rd.framework).
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IViewableSet
import com.jetbrains.rd.util.reactive.ViewableSet

interface IProtocol {
  val name: String
  val outOfSyncModels: IViewableSet<String>
}

class Protocol(override val name: String) : IProtocol {
  override val outOfSyncModels = ViewableSet<String>()
}

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
}
