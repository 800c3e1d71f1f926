// Stand-in for the IDE's threading utilities (com.intellij.util.concurrency): UI-thread assertions and an
// executor that runs scheduled tasks on the UI thread, whose clock a console or a test can move on.
package com.intellij.util.concurrency

import com.intellij.openapi.application.impl.keepingClientId
import java.awt.EventQueue
import java.util.Collections
import java.util.WeakHashMap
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
      return super.schedule(Runnable { EventQueue.invokeLater(onEdt) }, delay, unit).also { advancedBefore[it] = advancedNanos }
    }
  }

  fun getScheduledExecutorInstance(): ScheduledExecutorService = scheduled

  @Volatile
  private var advancedNanos = 0L
  private val advancedBefore = Collections.synchronizedMap(WeakHashMap<Any, Long>())

  /** Moves the scheduler's clock on by [delay]: the tasks due by then run now (a console or a test drives time so). */
  @Synchronized
  fun advance(delay: Long, unit: TimeUnit) {
    advancedNanos += unit.toNanos(delay)
    // The IDE's executor has no such clock; a due task's run() here only posts it to the EDT
    // queue.
    scheduled.queue.filter { (it as ScheduledFuture<*>).getDelay(TimeUnit.NANOSECONDS) <= advancedNanos - (advancedBefore[it] ?: 0) }
      .forEach { if (scheduled.remove(it)) it.run() }
  }
}
