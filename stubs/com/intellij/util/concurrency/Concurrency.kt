// Stand-in for the IDE's threading utilities (com.intellij.util.concurrency): UI-thread assertions and an
// executor that runs scheduled tasks on the UI thread.
package com.intellij.util.concurrency

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import java.awt.EventQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) {
      "Access is allowed from the event dispatch thread only; current thread: ${Thread.currentThread().name}"
    }
  }
}

object EdtExecutorService {
  private val LOG = Logger.getInstance(EdtExecutorService::class.java)

  private class EdtScheduledExecutor : ScheduledThreadPoolExecutor(1, { r -> Thread(r, "EDT scheduler").apply { isDaemon = true } }) {
    private fun onEdt(command: Runnable): Runnable {
      val clientId = ClientId.currentOrNull
      return Runnable {
        EventQueue.invokeLater {
          ClientId.withExplicitClientId(clientId) {
            try {
              command.run()
            }
            catch (t: Throwable) {
              LOG.error("Scheduled task $command failed", t)
            }
          }
        }
      }
    }

    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> = super.schedule(onEdt(command), delay, unit)
  }

  private val scheduled: ScheduledExecutorService = EdtScheduledExecutor()

  @JvmStatic
  fun getScheduledExecutorInstance(): ScheduledExecutorService = scheduled
}
