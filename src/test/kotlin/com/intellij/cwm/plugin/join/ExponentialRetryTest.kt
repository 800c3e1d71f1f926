/*
 * Tests withExponentialRetry with 3 as the tries argument. If every attempt throws, it makes the
 * first attempt plus three retries, logs a warning with the given message under the UtilKt logger
 * and returns without throwing. After the first success it stops.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.diagnostic.LogFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ExponentialRetryTest {
  @Test
  fun `runs tries plus one attempts, logs the last failure and does not throw`() = runBlocking {
    var attempts = 0
    withExponentialRetry(0.5, 3, "retry test failed") {
      attempts++
      throw IllegalStateException("attempt $attempts")
    }
    // One first attempt plus three retries makes four calls.
    assertEquals(4, attempts)
    val log = Files.readString(LogFile.file)
    // The warning is read back from the IDE log file.
    assertTrue(log.contains("WARN  - #com.intellij.cwm.plugin.join.UtilKt - retry test failed")) { log }
  }

  @Test
  fun `stops at the first success`() = runBlocking {
    var attempts = 0
    withExponentialRetry(0.5, 3) {
      if (++attempts < 3) throw IllegalStateException("attempt $attempts")
    }
    // Attempts 1 and 2 throw and attempt 3 succeeds, so no fourth call is made.
    assertEquals(3, attempts)
  }
}
