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
  private val knownIssueDepth = ThreadLocal.withInitial { 0 }

  @JvmStatic
  val isInsideKnownIssue: Boolean get() = knownIssueDepth.get() > 0

  @JvmStatic
  fun knownIssue(issueId: String): AccessToken {
    knownIssueDepth.set(knownIssueDepth.get() + 1)
    return object : AccessToken() {
      override fun finish() {
        knownIssueDepth.set(knownIssueDepth.get() - 1)
      }

      override fun toString(): String = "SlowOperations.knownIssue($issueId)"
    }
  }
}
