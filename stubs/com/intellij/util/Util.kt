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

/** A list for the common case of zero or one element. */
class SmartList<E> : ArrayList<E>(1)

/** Marks sections where slow operations on the UI thread are known and tolerated. */
object SlowOperations {
  private val knownIssueDepth = ThreadLocal.withInitial { 0 }

  /** Whether the current thread is inside a section opened by [knownIssue]. */
  @JvmStatic
  val isInsideKnownIssue: Boolean get() = knownIssueDepth.get() > 0

  /** Opens a section for the slow operation tracked as [issueId]; closing the token ends it. */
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
