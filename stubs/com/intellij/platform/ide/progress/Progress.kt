// Stand-in for the IDE's background-progress API (com.intellij.platform.ide.progress): the progress is printed.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Only prints; project and cancellable are ignored.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  try {
    return coroutineScope(action)
  }
  finally {
    println("[progress] $title: finished")
  }
}
