// Console commands for ports: start a process in the project as a run would (execution listeners see it; its output
// is printed), stop the processes started so, list the forwarded ports and remove one.
package console

import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.util.Key
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

private val processes = CopyOnWriteArrayList<Process>()

private fun stop(process: Process) {
  process.descendants().forEach { it.destroy() }
  process.destroy()
}

fun ConsoleHost.portsCommands(words: List<String>): Boolean = when (words[0]) {
  "run" -> {
    val process = ProcessBuilder(words.drop(1)).directory(File(project.basePath!!)).start()
    processes += process
    Runtime.getRuntime().addShutdownHook(Thread { stop(process) })
    val handler = BaseProcessHandler(process, words.drop(1).joinToString(" "))
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = HeadlessUi.record("run ${process.pid()}", event.text!!.trimEnd())

      override fun processTerminated(event: ProcessEvent) {
        processes -= process
        HeadlessUi.record("run ${process.pid()}", "exited with code ${event.exitCode}")
      }
    })
    HeadlessUi.record("run ${process.pid()}", "started: ${words.drop(1).joinToString(" ")}")
    project.service<ExecutionManager>().startProcess(ExecutionEnvironment(project, "Run"), handler)
    true
  }
  "stop" -> {
    processes.forEach { stop(it); it.waitFor() }
    true
  }
  "ports" -> {
    val ports = GlobalPortForwardingManager.getInstance().ports
    HeadlessUi.record("ports", ports.joinToString { "${it.portType} ${it.targetPortNumber} ${it.labels}" }.ifEmpty { "(none forwarded)" })
    true
  }
  "unforward" -> {
    val manager = GlobalPortForwardingManager.getInstance()
    manager.removePort(manager.ports.first { it.targetPortNumber == words[1].toInt() })
    true
  }
  else -> false
}
