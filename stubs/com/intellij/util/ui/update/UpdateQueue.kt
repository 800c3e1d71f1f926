// Stand-in for the IDE's debounced update queues (com.intellij.util.ui.update): updates queued within the
// debounce period are handed over together, in order, once the queue has been quiet for that period.
package com.intellij.util.ui.update

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

interface UpdateQueue<T> {
  fun queue(update: T)
}

class DebouncedUpdates private constructor(
  private val scope: CoroutineScope,
  private val debugName: String,
  private val debounce: Duration,
  private val context: CoroutineContext,
) {
  fun withContext(context: CoroutineContext): DebouncedUpdates = DebouncedUpdates(scope, debugName, debounce, context)

  fun <T> runBatched(handler: (List<T>) -> Unit): UpdateQueue<T> {
    val queue = BatchingQueue<T>()
    scope.launch(CoroutineName(debugName)) {
      while (true) {
        queue.signal.receive()
        while (withTimeoutOrNull(debounce) { queue.signal.receive() } != null) {
        }
        val batch = queue.drain()
        if (batch.isEmpty()) continue
        try {
          withContext(context) { handler(batch) }
        }
        catch (e: kotlinx.coroutines.CancellationException) {
          throw e
        }
        catch (t: Throwable) {
          LOG.error("Batch of $debugName failed", t)
        }
      }
    }
    return queue
  }

  private class BatchingQueue<T> : UpdateQueue<T> {
    val signal = Channel<Unit>(Channel.CONFLATED)
    private val pending = ArrayList<T>()

    override fun queue(update: T) {
      synchronized(pending) { pending.add(update) }
      signal.trySend(Unit)
    }

    fun drain(): List<T> = synchronized(pending) { pending.toList().also { pending.clear() } }
  }

  companion object {
    private val LOG = Logger.getInstance(DebouncedUpdates::class.java)

    @JvmStatic
    fun forScope(scope: CoroutineScope, debugName: String, debounce: Duration): DebouncedUpdates =
      DebouncedUpdates(scope, debugName, debounce, EmptyCoroutineContext)
  }
}
