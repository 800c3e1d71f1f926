// Stand-in for the IDE's modal progress window (com.intellij.openapi.progress.util): while running it is a
// modal entity of the UI.
package com.intellij.openapi.progress.util

import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.progress.ProgressIndicatorBase

open class ProgressWindow(var title: String?) : ProgressIndicatorBase() {
  override fun start() = LaterInvocator.enterModal(this)

  override fun stop() = LaterInvocator.leaveModal(this)
}
