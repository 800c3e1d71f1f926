// Stand-in for the IDE's progress indicators (com.intellij.openapi.progress).
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?

  fun start()

  fun stop()
}

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile
  override var text: String? = null

  override fun start() {}

  override fun stop() {}
}
