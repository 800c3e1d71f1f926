// Stand-in for the IDE's threading utilities (com.intellij.util.concurrency): UI-thread assertions and an
// executor that runs scheduled tasks on the UI thread.
package com.intellij.util.concurrency

import com.intellij.openapi.application.impl.keepingClientId
import java.awt.EventQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object EdtExecutorService {
  private val scheduled = object : ScheduledThreadPoolExecutor(1, { Thread(it, "EDT scheduler").apply { isDaemon = true } }) {
    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
      val onEdt = keepingClientId(command)
      return super.schedule(Runnable { EventQueue.invokeLater(onEdt) }, delay, unit)
    }
  }

  fun getScheduledExecutorInstance(): ScheduledExecutorService = scheduled
}
