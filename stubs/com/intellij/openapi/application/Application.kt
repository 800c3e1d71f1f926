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
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface Application : ComponentManager {
  val messageBus: MessageBus

  val isDispatchThread: Boolean

  fun invokeLater(runnable: Runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState)

  fun invokeAndWait(runnable: Runnable)

  fun executeOnPooledThread(action: Runnable): Future<*>

  fun assertIsDispatchThread()
}

object ApplicationManager {
  @Volatile
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application =
    application ?: synchronized(this) {
      application ?: ApplicationImpl().also { application = it }
    }
}

fun invokeLater(modalityState: ModalityState? = null, block: () -> Unit) {
  val app = ApplicationManager.getApplication()
  if (modalityState == null) app.invokeLater { block() } else app.invokeLater({ block() }, modalityState)
}

private class EdtDispatcher(private val name: String) : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) {
    EventQueue.invokeLater(block)
  }

  override fun toString(): String = name
}

private val edtDispatcher: CoroutineDispatcher = EdtDispatcher("Dispatchers.EDT")
private val uiDispatcher: CoroutineDispatcher = EdtDispatcher("Dispatchers.UI")

val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher

val Dispatchers.UI: CoroutineDispatcher get() = uiDispatcher

fun interface ModalityStateListener {
  fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any)
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = "ModalityState($name)"

  fun asContextElement(): CoroutineContext = Element(this)

  class Element(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<Element>
  }

  companion object {
    private val ANY = ModalityState("any")

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

abstract class AccessToken : AutoCloseable {
  abstract fun finish()

  override fun close() = finish()
}

object PathManager {
  private fun dir(property: String, defaultName: String): Path {
    val dir = System.getProperty(property)?.let { Path.of(it) }
              ?: Path.of(System.getProperty("java.io.tmpdir"), "collab-host", defaultName)
    return Files.createDirectories(dir.toAbsolutePath())
  }

  @JvmStatic
  fun getConfigDir(): Path = dir("host.config.path", "config")

  @JvmStatic
  fun getLogDir(): Path = dir("host.log.path", "log")

  @JvmStatic
  fun getSystemDir(): Path = dir("host.system.path", "system")
}
