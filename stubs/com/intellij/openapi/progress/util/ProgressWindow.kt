// Stand-in for the IDE's modal progress window (com.intellij.openapi.progress.util): while running it is a
// modal entity of the UI.
package com.intellij.openapi.progress.util

import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.project.Project

open class ProgressWindow(val isCancellable: Boolean, val project: Project?, var title: String?) : ProgressIndicatorBase() {
  override fun start() {
    super.start()
    LaterInvocator.enterModal(this)
  }

  override fun stop() {
    LaterInvocator.leaveModal(this)
    super.stop()
  }

  override fun toString(): String = "ProgressWindow($title)"
}
