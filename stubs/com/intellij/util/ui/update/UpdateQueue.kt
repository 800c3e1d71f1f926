// Stand-in for the IDE's debounced update queues (com.intellij.util.ui.update): updates queued within the
// debounce period are handed over together, in order, once the queue has been quiet for that period.
package com.intellij.util.ui.update

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

fun interface UpdateQueue<T> {
  fun queue(update: T)
}

class DebouncedUpdates private constructor(
  private val scope: CoroutineScope,
  private val debugName: String,
  private val debounce: Duration,
  private val context: CoroutineContext,
) {
  fun withContext(context: CoroutineContext): DebouncedUpdates = DebouncedUpdates(scope, debugName, debounce, context)

  fun <T : Any> runBatched(handler: (List<T>) -> Unit): UpdateQueue<T> {
    val pending = Channel<T>(Channel.UNLIMITED)
    scope.launch(CoroutineName(debugName)) {
      while (true) {
        val batch = mutableListOf(pending.receive())
        while (true) {
          batch += withTimeoutOrNull(debounce) { pending.receive() } ?: break
        }
        runCatching { withContext(context) { handler(batch) } }.onFailure {
          if (it is CancellationException) throw it
          Logger.getInstance(DebouncedUpdates::class.java).error("Batch of $debugName failed", it)
        }
      }
    }
    return UpdateQueue { pending.trySend(it) }
  }

  companion object {
    fun forScope(scope: CoroutineScope, debugName: String, debounce: Duration): DebouncedUpdates =
      DebouncedUpdates(scope, debugName, debounce, EmptyCoroutineContext)
  }
}
