// Stand-in for the IDE's logging (com.intellij.openapi.diagnostic): writes to host.log in the log folder
// (PathManager.getLogDir()); warnings and errors also to stderr.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.invoke.MethodHandles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

open class Logger(val category: String) {
  open val isDebugEnabled: Boolean
    get() = System.getProperty("host.log.debug")?.let { it == "true" || it.split(',').any { c -> category.endsWith(c.trim()) } } ?: false

  open val isTraceEnabled: Boolean
    get() = System.getProperty("host.log.trace")?.let { it == "true" || it.split(',').any { c -> category.endsWith(c.trim()) } } ?: false

  open fun trace(message: String?) {
    if (isTraceEnabled) write("TRACE", message, null)
  }

  open fun debug(message: String?) {
    if (isDebugEnabled) write("DEBUG", message, null)
  }

  open fun debug(message: String?, t: Throwable?) {
    if (isDebugEnabled) write("DEBUG", message, t)
  }

  open fun info(message: String?) = write("INFO", message, null)

  open fun info(message: String?, t: Throwable?) = write("INFO", message, t)

  open fun warn(message: String?) = write("WARN", message, null)

  open fun warn(message: String?, t: Throwable?) = write("WARN", message, t)

  open fun warn(t: Throwable) = write("WARN", t.message, t)

  open fun error(message: String?) = write("ERROR", message, null)

  open fun error(message: String?, t: Throwable?) = write("ERROR", message, t)

  open fun error(t: Throwable) = write("ERROR", t.message, t)

  open fun assertTrue(condition: Boolean, message: Any? = null): Boolean {
    if (!condition) error("Assertion failed" + (message?.let { ": $it" } ?: ""))
    return condition
  }

  private fun write(level: String, message: String?, t: Throwable?) {
    val text = buildString {
      append(LocalDateTime.now().format(TIME_FORMAT)).append(" [").append(Thread.currentThread().name).append("] ")
      append(level.padEnd(5)).append(" - ").append(category).append(" - ").append(message ?: "")
      if (t != null) {
        append('\n')
        append(StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().trimEnd())
      }
    }
    LogFile.write(text)
    if (level == "WARN" || level == "ERROR") System.err.println(text)
  }

  companion object {
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

object LogFile {
  val file: Path by lazy { PathManager.getLogDir().resolve("host.log") }

  private val writer: PrintWriter by lazy {
    PrintWriter(Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true)
  }

  @Synchronized
  fun write(line: String) {
    writer.println(line)
  }
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
