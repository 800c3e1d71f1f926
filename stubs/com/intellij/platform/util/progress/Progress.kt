// Stand-in for the IDE's coroutine progress reporting (com.intellij.platform.util.progress): step texts are printed.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter internal constructor() {
  suspend fun <T> indeterminateStep(text: String? = null, action: suspend CoroutineScope.() -> T): T {
    if (text != null) println("[progress] $text")
    return coroutineScope(action)
  }
}

suspend fun <T> reportProgress(action: suspend (reporter: ProgressReporter) -> T): T = action(ProgressReporter())
