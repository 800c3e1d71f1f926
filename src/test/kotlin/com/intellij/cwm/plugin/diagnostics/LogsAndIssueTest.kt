/*
 * Drives a scripted host through TestHost text commands and checks the results that HeadlessUi and
 * BrowserUtil record. One test checks that collecting logs needs a joined guest and checks what
 * the archive holds. The other checks the report-issue confirmation and the upload link opened in
 * the browser.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.ui.HeadlessUi
import console.TestHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class LogsAndIssueTest {
  @AfterEach
  fun endSession() {
    // Runs after every test, pass or fail, so the guest leaves, the session ends and the dialog
    // exit code is back to 1 before the next test.
    TestHost.run("leave bob", "action ShutdownCodeWithMeAction")
    HeadlessUi.defaultDialogExitCode = 1
  }

  @Test
  fun `collecting logs is offered only with a guest and zips the logs with the guests'`() {
    val action = "action CWMBackendCollectZippedLogsWithRemoteAction"
    assertEquals(listOf("[action] CWMBackendCollectZippedLogsWithRemoteAction is hidden"), TestHost.run(action))
    HeadlessUi.defaultDialogExitCode = null
    TestHost.run("action GetJoinLinkAction", "choose 1", "join bob", "ok", action)
    // The archive is the file of the last HeadlessUi log entry tagged logs, and its clients.txt
    // must list exactly bob.
    ZipFile(HeadlessUi.log.last { it.tag == "logs" }.subject as File).use { zip ->
      assertEquals("bob\n", zip.getInputStream(zip.getEntry("clients.txt")).reader().readText())
      assertTrue(zip.entries().toList().any { it.name.endsWith(".log") })
    }
  }

  @Test
  fun `reporting an issue asks first, No does nothing, Yes uploads the logs and opens the tracker with them`() {
    HeadlessUi.defaultDialogExitCode = null
    val opened = BrowserUtil.openedUrls.size
    TestHost.run("action BackendReportIssueAction", "cancel")
    assertEquals(opened, BrowserUtil.openedUrls.size)

    val dialog = TestHost.run("action BackendReportIssueAction", "ok")
    assertTrue(dialog.any { "personal data" in it && "button: Yes" in it }) { dialog.toString() }
    // Waits up to 50 times 100 ms, about 5 seconds, for the upload to open a URL, and stops
    // sleeping once one appears.
    repeat(50) { if (BrowserUtil.openedUrls.size == opened) TestHost.run("sleep 100") }
    val url = BrowserUtil.openedUrls.last()
    assertTrue(url.startsWith("https://issues.example/newissue?project=CWM&clearDraft=true&description=")) { url }
    val description = URLDecoder.decode(url.substringAfter("description="), Charsets.UTF_8)
    // The description names the uploaded file as a URI after the Logs label, and that file must be
    // a regular file under log-uploads in the system directory.
    val file = Path.of(URI(Regex("Logs \\(visible to .* only\\): (\\S+)").find(description)!!.groupValues[1]))
    assertTrue(file.startsWith(PathManager.getSystemDir().resolve("log-uploads")) && Files.isRegularFile(file)) { description }
    assertTrue("Project: ${TestHost.host.project.name}" in description) { description }
  }
}
