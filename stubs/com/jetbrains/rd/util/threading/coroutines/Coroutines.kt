// Stand-in for the reactive framework's coroutine bridge (com.jetbrains.rd.util.threading.coroutines).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
