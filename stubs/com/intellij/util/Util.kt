// Stand-in for the IDE's general utilities (com.intellij.util): the application accessors, SmartList and
// SlowOperations sections.
package com.intellij.util

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()

@JvmName("getApplicationInstance")
fun getApplication(): Application = ApplicationManager.getApplication()

class SmartList<E> : ArrayList<E>(1)

object SlowOperations {
  @Suppress("UNUSED_PARAMETER")
  fun knownIssue(issueId: String): AccessToken = object : AccessToken() {
    override fun finish() {}
  }
}
