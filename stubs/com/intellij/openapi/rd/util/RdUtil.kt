// Stand-in for the IDE's lifetime/coroutine helpers (com.intellij.openapi.rd.util): coroutines on the UI thread
// bound to lifetimes, keeping the client id of the caller.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.sharedLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

private class ClientIdDispatcher(private val delegate: CoroutineDispatcher, private val clientId: ClientId?) : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) =
    delegate.dispatch(context, Runnable { ClientId.withExplicitClientId(clientId) { block.run() } })
}

private fun uiDispatcher(): CoroutineDispatcher = ClientIdDispatcher(Dispatchers.EDT, ClientId.currentOrNull)

val Project.lifetime: Lifetime get() = sharedLifetime()

fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job = launch(uiDispatcher(), action = action)

/**
 * Here it is launchOnUi with nothing added; the IDE's version puts the any-modality state into the
 * context, so the action also runs while a modal dialog is open.
 */
fun Lifetime.launchOnUiAnyModality(action: suspend CoroutineScope.() -> Unit): Job = launchOnUi(action)

suspend fun <T> withUiContext(action: suspend CoroutineScope.() -> T): T = withContext(uiDispatcher(), action)

fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, handler: suspend (T) -> Unit) {
  val events = Channel<Pair<ClientId?, T>>(Channel.UNLIMITED)
  lifetime.onTermination { events.close() }
  lifetime.launch(Dispatchers.Default) {
    for ((clientId, value) in events) withContext(ClientIdDispatcher(Dispatchers.Default, clientId)) { handler(value) }
  }
  advise(lifetime) { events.trySend(ClientId.currentOrNull to it) }
}
