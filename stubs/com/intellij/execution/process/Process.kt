// Stand-in for the IDE's process handling (com.intellij.execution.process): a handler over an OS process that
// reports its output lines and its end to process listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent @JvmOverloads constructor(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

  fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<Any> = Key.create("stdout")
  @JvmField val STDERR: Key<Any> = Key.create("stderr")
  @JvmField val SYSTEM: Key<Any> = Key.create("system")
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile
  var isStartNotified: Boolean = false
    private set

  @Volatile
  var isProcessTerminated: Boolean = false
    private set

  @Volatile
  var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners.remove(listener)
  }

  fun startNotify() {
    if (isStartNotified) return
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
    startReading()
  }

  protected abstract fun startReading()

  protected abstract fun destroyProcessImpl()

  fun destroyProcess() {
    if (isProcessTerminated) return
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), true) }
    destroyProcessImpl()
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    val event = ProcessEvent(this, text)
    listeners.forEach { it.onTextAvailable(event, outputType) }
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    synchronized(this) {
      if (isProcessTerminated) return
      isProcessTerminated = true
      this.exitCode = exitCode
    }
    val event = ProcessEvent(this, null, exitCode)
    listeners.forEach { it.processTerminated(event) }
  }
}

open class BaseProcessHandler(val process: Process, val commandLine: String) : ProcessHandler() {
  override fun startReading() {
    val stdout = reader(process.inputStream, ProcessOutputTypes.STDOUT)
    val stderr = reader(process.errorStream, ProcessOutputTypes.STDERR)
    Thread({
      val code = process.waitFor()
      stdout.join()
      stderr.join()
      notifyProcessTerminated(code)
    }, "Process waiter: $commandLine").apply { isDaemon = true }.start()
  }

  private fun reader(stream: InputStream, type: Key<*>): Thread =
    Thread({
      stream.bufferedReader().useLines { lines -> lines.forEach { notifyTextAvailable(it + "\n", type) } }
    }, "Process output reader ($type): $commandLine").apply {
      isDaemon = true
      start()
    }

  override fun destroyProcessImpl() {
    process.destroy()
  }

  override fun toString(): String = "Process($commandLine, pid=${process.pid()})"
}
