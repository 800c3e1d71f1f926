// Stand-in for the IDE's application API (com.intellij.openapi.application): the one Application, the UI
// thread (the AWT event thread), the EDT/UI coroutine dispatchers and modality states.
package com.intellij.openapi.application

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Future
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface Application : ComponentManager {
  val messageBus: MessageBus

  val isDispatchThread: Boolean

  fun invokeLater(runnable: Runnable)

  fun executeOnPooledThread(action: Runnable): Future<*>
}

object ApplicationManager {
  private val application by lazy { ApplicationImpl() }

  fun getApplication(): Application = application
}

fun invokeLater(block: () -> Unit) = ApplicationManager.getApplication().invokeLater(block)

private object EdtDispatcher : CoroutineDispatcher() {
  // Posts each block straight to the AWT queue and ignores any modality state in the context,
  // which the platform's EDT dispatcher honours.
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

val Dispatchers.UI: CoroutineDispatcher get() = EdtDispatcher

fun interface ModalityStateListener {
  fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any)
}

abstract class AccessToken : AutoCloseable {
  abstract fun finish()

  override fun close() = finish()
}

object PathManager {
  private fun dir(property: String, defaultName: String): Path {
    val dir = System.getProperty(property) ?: "${System.getProperty("java.io.tmpdir")}/collab-host/$defaultName"
    return Files.createDirectories(Path.of(dir).toAbsolutePath())
  }

  fun getConfigDir(): Path = dir("host.config.path", "config")

  fun getLogDir(): Path = dir("host.log.path", "log")

  fun getSystemDir(): Path = dir("host.system.path", "system")
}
