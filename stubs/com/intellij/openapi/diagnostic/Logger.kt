// Stand-in for the IDE's logging (com.intellij.openapi.diagnostic): writes to host.log in the log folder
// (PathManager.getLogDir()); warnings and errors also to stderr.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.io.PrintWriter
import java.lang.invoke.MethodHandles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Logger(private val category: String) {
  /**
   * Turned on only by a system property, set either to true or to comma-separated suffixes of the
   * category; for example, host.log.debug=ApplicationImpl enables the category ending in
   * ApplicationImpl. The IDE instead takes these settings from its log configuration.
   */
  val isDebugEnabled: Boolean get() = isEnabled("host.log.debug")

  val isTraceEnabled: Boolean get() = isEnabled("host.log.trace")

  private fun isEnabled(property: String): Boolean =
    System.getProperty(property)?.let { it == "true" || it.split(',').any { c -> category.endsWith(c.trim()) } } ?: false

  fun trace(message: String?) {
    if (isTraceEnabled) write("TRACE", message)
  }

  fun debug(message: String?) {
    if (isDebugEnabled) write("DEBUG", message)
  }

  fun info(message: String?, t: Throwable? = null) = write("INFO", message, t)

  fun warn(message: String?, t: Throwable? = null) = write("WARN", message, t)

  /**
   * Only writes the line to the log file and stderr, unlike the IDE's Logger.error, which also
   * reports the error to the IDE and throws in unit-test mode.
   */
  fun error(message: String?, t: Throwable? = null) = write("ERROR", message, t)

  fun assertTrue(condition: Boolean, message: Any? = null): Boolean {
    if (!condition) error("Assertion failed: $message")
    return condition
  }

  private fun write(level: String, message: String?, t: Throwable? = null) {
    val text = "${LocalDateTime.now().format(TIME_FORMAT)} [${Thread.currentThread().name}] ${level.padEnd(5)} - $category - ${message.orEmpty()}" +
               (t?.let { "\n" + it.stackTraceToString().trimEnd() } ?: "")
    LogFile.write(text)
    if (level == "WARN" || level == "ERROR") System.err.println(text)
  }

  companion object {
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

object LogFile {
  val file: Path by lazy { PathManager.getLogDir().resolve("host.log") }

  private val writer by lazy { PrintWriter(Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true) }

  @Synchronized
  fun write(line: String) = writer.println(line)
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
