// Stand-in for the IDE's execution API (com.intellij.execution): starting a process in a project, announced to
// the execution listeners of the project's message bus.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ExecutionListener {
  fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}

  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
}

@Service(Service.Level.PROJECT)
class ExecutionManager(private val project: Project) {
  fun startProcess(env: ExecutionEnvironment, handler: ProcessHandler) {
    val publisher = project.messageBus.syncPublisher(EXECUTION_TOPIC)
    publisher.processStarting(env.executorId, env, handler)
    handler.startNotify()
    publisher.processStarted(env.executorId, env, handler)
  }

  companion object {
    val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic(ExecutionListener::class.java, Topic.BroadcastDirection.TO_PARENT)
  }
}
