// Stand-in for the IDE's client identity (com.intellij.codeWithMe.ClientId): which client (the local owner or a
// guest) the current thread works for; thread-local, restored after withClientId.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    val localId: ClientId = ClientId("Host")

    val current: ClientId get() = currentId.get() ?: localId

    val currentOrNull: ClientId? get() = currentId.get()

    val isCurrentlyUnderLocalId: Boolean get() = current == localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T = if (clientId == null) action() else withExplicitClientId(clientId, action)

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
