/*
 * Retries an action with exponentially growing pauses. Each failure is logged at info level, and
 * if no attempt succeeds the last failure is logged as a warning. Exceptions are never rethrown to
 * the caller.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.diagnostic.fileLogger
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

private val logger = fileLogger()

suspend fun withExponentialRetry(
  expBaseSeconds: Double,
  tries: Int,
  onActionFailed: String? = null,
  action: () -> Unit
) {
  val message = onActionFailed ?: "Failed to perform retryable action"
  var lastThrowable: Throwable? = null
  // Runs tries + 1 attempts; with base 2 and tries 3, the waits are 2, 4 and 8 seconds, with none
  // after the last attempt.
  for (timeFactor in (1..1 + tries)) {
    try {
      action()
      return
    } catch (ex: Throwable) {
      lastThrowable = ex
      logger.info(message, ex)
      if (timeFactor < tries + 1) {
        // toLong truncates fractional seconds: with base 1.5, the waits are 1, 2 and 3 seconds.
        val sleep = expBaseSeconds.pow(timeFactor).toLong().seconds
        delay(sleep)
      }
    }
  }
  logger.warn(message, lastThrowable)
}
