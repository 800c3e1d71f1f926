// Stand-in for the split-mode connection API's session end reasons (com.intellij.platform.split.connection).
package com.intellij.platform.split.connection

enum class SessionEndedReason {
  ManualTermination,
  ProjectClosed,
  FreeTimeIsUp,
  ConnectionLost,
  Error,
}
