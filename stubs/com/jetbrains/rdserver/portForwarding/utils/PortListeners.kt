// Stand-in for the remote-development server's port detection (com.jetbrains.rdserver.portForwarding.utils): from a
// process's output, and from the sockets the process and its children listen on (read from /proc).
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.portsWatcher.ListeningPort
import com.intellij.execution.portsWatcher.ListeningPortHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PortForwardingStdoutPortListener(private val lifetime: Lifetime, private val onPort: (ListeningPort) -> Unit) : ProcessListener {
  private val reported = HashSet<Int>()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (!lifetime.isAlive) return
    val text = event.text ?: return
    for (pattern in PORT_PATTERNS) {
      for (match in pattern.findAll(text)) {
        val port = match.groupValues[1].toIntOrNull() ?: continue
        if (port !in 1..65535) continue
        val isNew = synchronized(reported) { reported.add(port) }
        if (isNew) onPort(ListeningPort(port))
      }
    }
  }

  companion object {
    private val PORT_PATTERNS = listOf(
      Regex("""(?i)\b(?:localhost|127\.0\.0\.1|0\.0\.0\.0|\[::1?]):(\d{1,5})\b"""),
      Regex("""(?i)\b(?:listening|started|running|serving)\b[^\n]*?\bport[:\s]+(\d{1,5})\b"""),
    )
  }
}

class PortForwardingProcessListener(private val lifetime: Lifetime, private val pid: Long, private val handler: ListeningPortHandler)
  : ProcessListener {
  private val known = HashSet<Int>()
  private val task: ScheduledFuture<*> = EXECUTOR.scheduleWithFixedDelay({ poll() }, 0, 500, TimeUnit.MILLISECONDS)

  init {
    lifetime.onTermination { task.cancel(false) }
  }

  override fun processTerminated(event: ProcessEvent) {
    task.cancel(false)
    poll()
  }

  @Synchronized
  private fun poll() {
    if (!lifetime.isAlive) return
    val current = try {
      listeningPorts(pid)
    }
    catch (e: Exception) {
      return
    }
    for (port in current - known) handler.onPortListeningStarted(ListeningPort(port, pid))
    for (port in known - current) handler.onPortListeningStopped(ListeningPort(port, pid))
    known.clear()
    known.addAll(current)
  }

  companion object {
    private val EXECUTOR = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Listening ports watcher").apply { isDaemon = true } }

    private fun listeningPorts(pid: Long): Set<Int> {
      val inodes = HashSet<String>()
      for (p in processTree(pid)) {
        val fdDir = Path.of("/proc/$p/fd")
        if (!Files.isDirectory(fdDir)) continue
        Files.newDirectoryStream(fdDir).use { fds ->
          for (fd in fds) {
            val target = runCatching { Files.readSymbolicLink(fd).toString() }.getOrNull() ?: continue
            if (target.startsWith("socket:[")) inodes.add(target.removePrefix("socket:[").removeSuffix("]"))
          }
        }
      }
      if (inodes.isEmpty()) return emptySet()
      val ports = HashSet<Int>()
      for (table in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
        val file = Path.of(table)
        if (!Files.isReadable(file)) continue
        Files.readAllLines(file).drop(1).forEach { line ->
          val columns = line.trim().split(Regex("\\s+"))
          if (columns.size < 10) return@forEach
          if (columns[3] == "0A" && columns[9] in inodes) {
            ports.add(columns[1].substringAfterLast(':').toInt(16))
          }
        }
      }
      return ports
    }

    private fun processTree(pid: Long): List<Long> {
      val result = mutableListOf(pid)
      ProcessHandle.of(pid).ifPresent { handle -> handle.descendants().forEach { result.add(it.pid()) } }
      return result
    }
  }
}
