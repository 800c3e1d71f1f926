// Stand-in for the remote-development server's port detection (com.jetbrains.rdserver.portForwarding.utils): from a
// process's output, and from the sockets the process and its children listen on (read from /proc).
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.portsWatcher.ListeningPort
import com.intellij.execution.portsWatcher.ListeningPortHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PortForwardingStdoutPortListener(private val lifetime: Lifetime, private val onPort: (ListeningPort) -> Unit) : ProcessListener {
  private val reported = HashSet<Int>()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (lifetime.isNotAlive) return
    val text = event.text ?: return
    val ports = PORT_PATTERNS.flatMap { pattern -> pattern.findAll(text).mapNotNull { it.groupValues[1].toIntOrNull() } }
    for (port in ports) {
      if (port in 1..65535 && synchronized(reported) { reported.add(port) }) onPort(ListeningPort(port))
    }
  }

  companion object {
    private val PORT_PATTERNS = listOf(
      Regex("""(?i)\b(?:localhost|127\.0\.0\.1|0\.0\.0\.0|\[::1?]):(\d{1,5})\b"""),
      Regex("""(?i)\b(?:listening|started|running|serving)\b[^\n]*?\bport[:\s]+(\d{1,5})\b"""),
    )
  }
}

// Polls the TCP ports the process and its descendants listen on, every 500 ms until the process ends or the lifetime does.
class PortForwardingProcessListener(private val lifetime: Lifetime, private val pid: Long, private val handler: ListeningPortHandler)
  : ProcessListener {
  private var known = emptySet<Int>()
  private val task = EXECUTOR.scheduleWithFixedDelay({ poll() }, 0, 500, TimeUnit.MILLISECONDS)

  init {
    lifetime.onTermination { task.cancel(false) }
  }

  override fun processTerminated(event: ProcessEvent) {
    task.cancel(false)
    poll()
  }

  @Synchronized
  private fun poll() {
    if (lifetime.isNotAlive) return
    val current = runCatching { listeningPorts(pid) }.getOrElse { return }
    (current - known).forEach { handler.onPortListeningStarted(ListeningPort(it, pid)) }
    (known - current).forEach { handler.onPortListeningStopped(ListeningPort(it, pid)) }
    known = current
  }

  companion object {
    private val EXECUTOR = Executors.newSingleThreadScheduledExecutor { Thread(it, "Listening ports watcher").apply { isDaemon = true } }

    private fun listeningPorts(pid: Long): Set<Int> {
      val pids = listOf(pid) + ProcessHandle.of(pid).map { handle -> handle.descendants().map { it.pid() }.toList() }.orElse(emptyList())
      val inodes = pids.map { Path.of("/proc/$it/fd") }.filter { Files.isDirectory(it) }
        .flatMap { fdDir -> Files.list(fdDir).use { it.toList() } }
        .mapNotNull { runCatching { Files.readSymbolicLink(it).toString() }.getOrNull()?.removeSurrounding("socket:[", "]") }
        .toSet()
      // a listening socket (state 0A) of one of these inodes, in the columns of /proc/net/tcp
      return listOf("/proc/net/tcp", "/proc/net/tcp6").map { Path.of(it) }.filter { Files.isReadable(it) }
        .flatMap { Files.readAllLines(it).drop(1) }
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 10 && it[3] == "0A" && it[9] in inodes }
        .mapTo(HashSet()) { it[1].substringAfterLast(':').toInt(16) }
    }
  }
}
