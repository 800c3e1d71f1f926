// Stand-in for the IDE's process handling (com.intellij.execution.process): a handler over an OS process that
// reports its output lines and its end to process listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  abstract fun startNotify()

  protected fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) = listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
}

open class BaseProcessHandler(val process: Process, private val commandLine: String) : ProcessHandler() {
  /**
   * Listeners get no startNotified event here, unlike the platform's handler, which tells each
   * listener that the process has started.
   */
  override fun startNotify() {
    val readers = listOf(process.inputStream to "stdout", process.errorStream to "stderr").map { (stream, type) ->
      val key = Key.create<Any>(type)
      daemon("Process $type reader: $commandLine") { stream.bufferedReader().forEachLine { notifyTextAvailable(it + "\n", key) } }
    }
    daemon("Process waiter: $commandLine") {
      val code = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(code)
    }
  }

  fun destroyProcess() = process.destroy()

  private fun daemon(name: String, body: () -> Unit): Thread = Thread(body, name).apply {
    isDaemon = true
    start()
  }
}
