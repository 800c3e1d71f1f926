/*
 * A project service that owns the lifetime of port suggestions for one Code With Me session.
 * `sessionCreated` opens a new nested lifetime and subscribes an execution listener to the project
 * message bus. `sessionEnded` terminates that lifetime, which disposes the subscription.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.execution.ExecutionManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class CodeWithMePortForwardingLifetimeHolder(val project: Project) : LifetimedService() {

  /**
   * Starts as a live lifetime nested in the service lifetime, so calling `sessionEnded` before any
   * `sessionCreated` still terminates a valid definition.
   */
  private var sessionLifetime: LifetimeDefinition = serviceLifetime.createNested()

  fun sessionEnded() {
    // Terminating disposes the message-bus connection and ends the port listeners that were bound
    // to this lifetime.
    sessionLifetime.terminate()
  }

  fun sessionCreated() {
    // Nesting the lifetime in `serviceLifetime` means that disposing the service also ends the
    // session's listeners.
    sessionLifetime = serviceLifetime.createNested()
    project.messageBus.connect(sessionLifetime.createNestedDisposable())
      .subscribe(ExecutionManager.EXECUTION_TOPIC, CodeWithMePortForwardingProjectExecutionListener(sessionLifetime, project))
  }
}
