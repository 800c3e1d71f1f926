// Stand-in for the IDE's progress indicators (com.intellij.openapi.progress).
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  val isRunning: Boolean
  val isCanceled: Boolean

  fun start()
  fun stop()
  fun cancel()
}

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile
  override var text: String? = null
  @Volatile
  final override var isRunning: Boolean = false
    private set
  @Volatile
  final override var isCanceled: Boolean = false
    private set

  override fun start() {
    isRunning = true
  }

  override fun stop() {
    isRunning = false
  }

  override fun cancel() {
    isCanceled = true
  }
}
