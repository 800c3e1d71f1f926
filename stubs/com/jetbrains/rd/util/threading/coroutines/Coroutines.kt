// Stand-in for the reactive framework's coroutine bridge (com.jetbrains.rd.util.threading.coroutines).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.*
import kotlin.coroutines.*
import kotlinx.coroutines.*
import kotlinx.coroutines.launch

fun Lifetime.launch(
  context: CoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit
): Job {
  if (isNotAlive) return Job().apply { cancel() }
  val job = CoroutineScope(Dispatchers.Default + context).launch(start = start, block = action)
  val handle = addAction { job.cancel() }
  job.invokeOnCompletion { removeAction(handle) }
  return job
}
