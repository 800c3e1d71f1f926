// Stand-in for the IDE's client identity (com.intellij.codeWithMe.ClientId): which client (the local owner or a
// guest) the current thread works for; thread-local, restored after withClientId.
package com.intellij.codeWithMe

class ClientId(val value: String) {
  override fun equals(other: Any?): Boolean = other is ClientId && other.value == value

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = "ClientId($value)"

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val current: ClientId
      get() = currentId.get() ?: localId

    @JvmStatic
    val currentOrNull: ClientId?
      get() = currentId.get()

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean
      get() = current == localId

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      if (clientId == null) return action()
      return withExplicitClientId(clientId, action)
    }

    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}
