/*
 * Tests how free-session time limits from the test lobby warn and end sessions, and how the
 * session and shared tool windows appear to guests. start sets the lobby's free time, answers Join
 * Request dialogs with 0 and any other dialog with answer, and records every dialog title. It then
 * creates a join link and lets bob join. endSession resets the lobby time and the dialog answerer,
 * makes bob leave, shuts the session down and removes the tool windows the tests registered.
 */
package com.intellij.cwm.plugin.session

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.toolWindow.CWMUnsupportedToolwindowMessageProvider
import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import console.LobbyServer
import console.TestHost
import console.TestHost.run
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SessionTimeAndToolWindowsTest {
  private val project get() = TestHost.host.project
  private val manager get() = BackendJoinLinkManager.getInstance(project)
  private val dialogs = mutableListOf<String>()
  /**
   * Answer to every dialog except Join Request; the licence test switches it to OK.
   */
  private var answer = DialogWrapper.CANCEL_EXIT_CODE

  /** Dialogs get [answer], titles kept; bob joins a full-time session. */
  private fun start(freeTimeMs: Long = LobbyServer.FREE_TIME_MS): List<String> {
    System.setProperty("ide.experimental.ui", "false")
    TestHost.lobby.freeTimeMs = freeTimeMs
    HeadlessUi.dialogAnswerer = { dialogs += it.title; if (it.title == "Join Request") 0 else answer }
    // A shorter free time runs "sleep 0" instead of a join, so start(2_000) leaves the session
    // with no guest.
    return run("action GetJoinLinkAction", if (freeTimeMs < LobbyServer.FREE_TIME_MS) "sleep 0" else "join bob")
  }

  /**
   * The header text of each tool window, cut between "header: " and the first ";".
   */
  private fun headers(vararg ids: String) = ids.map { run("toolwindow $it").single().substringAfter("header: ").substringBefore(";") }

  @AfterEach
  fun endSession() {
    TestHost.lobby.freeTimeMs = LobbyServer.FREE_TIME_MS
    HeadlessUi.dialogAnswerer = null
    run("leave bob", "action ShutdownCodeWithMeAction")
    listOf("Run", "Database", "Gradle").forEach { ToolWindowManager.getInstance(project).getToolWindow(it)?.remove() }
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `a short free session warns with an upgrade link, then time is up`() {
    // With 2 seconds free the warning says 0 minutes left; with 61_000 ms it says 1 minute left,
    // so the count is whole minutes rounded down.
    assertEquals(listOf("[notification] 0 minutes left: The free session ends soon. [actions: upgrade]"), start(2_000).filter { "left" in it })
    // Clicks upgrade on the last warning, using its 1-based index among the distinct
    // notifications.
    run("click ${HeadlessUi.log.mapNotNull { it.subject as? Notification }.distinct().indexOfLast { "left" in it.title } + 1} upgrade")
    assertEquals("https://collab.invalid/buy", BrowserUtil.openedUrls.last())
    // 2.5 seconds is more than the 2 seconds of free time, so the session ends and its dialog is
    // recorded.
    run("sleep 2500")
    assertEquals(listOf("Session Ended"), dialogs)
    // Driving the status service into a free session and back after the end must add no UI log
    // entry.
    val logSize = HeadlessUi.log.size
    CwmConnectionStatusService.getInstance().run {
      sessionStatus.set(CWMSessionStatus.FREE_SESSION)
      freeSessionRemainingTimeMs.set(60_000)
      sessionStatus.set(null)
    }
    assertEquals(logSize, HeadlessUi.log.size)
  }

  @Test
  fun `the lobby ends a session early or the licence is gone`() {
    assertEquals(listOf("[notification] 1 minute left: The free session ends soon. [actions: upgrade]"), start(61_000).filter { "left" in it })
    val first = manager.currentSessionId!!
    run("lobbyend", "sleep 1500")
    // The ?: first makes a null id fail too, so a new, different session must be running after the
    // lobby ended the first one.
    assertNotEquals(first, manager.currentSessionId ?: first)
    answer = DialogWrapper.OK_EXIT_CODE
    run("lobbyend licence", "sleep 1500")
    assertEquals(listOf("Session Ended", "Licence Expired"), dialogs)
    // After the licence ends, no join link remains.
    assertNull(manager.existingJoinLink)
  }

  @Test
  fun `session window, users on a tab, shared mirrored window`() {
    start()
    // The session window stays hidden until the host opens it.
    assertEquals(listOf("[tool window] CwmSession hidden; header: (none)"), run("toolwindow CwmSession"))
    run("toolwindow host open CwmSession", "toolwindow host open Run")
    run("as bob focus CwmSession Users")
    assertEquals(listOf("[tool window] CwmSession shown; header: (none); tab Users: Follow bob"), run("toolwindow CwmSession"))
    // bob opening a window the host already has open makes it shared, and its header warns that
    // others see it.
    assertEquals("[tool window to bob] Run is shared", run("toolwindow bob open Run")[0])
    assertEquals(listOf("Other users have this tool window open too: what you do here, they see."), headers("Run"))
    // Closing it on bob's side unshares it and clears the host's header.
    assertEquals(listOf("[tool window to bob] Run is not shared", "[tool window] Run header: (none)"), run("toolwindow bob close Run"))
    run("action ShutdownCodeWithMeAction")
    assertEquals(listOf("[tool window] CwmSession is not registered"), run("toolwindow CwmSession"))
  }

  @Test
  fun `unsupported windows warn while a guest follows the host`() {
    val warning = "This tool window is not shared with guests yet."
    start()
    run("toolwindow host open Database", "toolwindow host open Gradle")
    assertEquals(listOf("[tool window to bob] Gradle: This tool window is not available to guests"), run("toolwindow bob open Gradle"))
    // The host's own session gets no unsupported-window message.
    assertNull(CWMUnsupportedToolwindowMessageProvider().getUnsupportedToolwindowMessage(ClientSessionsManager.getProjectSession(project, ClientId.localId)!!))
    run("as bob follow host")
    // While bob follows the host, each unsupported window the host has open shows the warning.
    assertEquals(listOf(warning, warning), headers("Database", "Gradle"))
    run("toolwindow dismiss Database")
    run("as bob unfollow")
    // The warnings go once bob stops following.
    assertEquals(listOf("(none)", "(none)"), headers("Database", "Gradle"))
    run("as bob follow host")
    // A dismissed window stays quiet when bob follows again, while Gradle warns again.
    assertEquals(listOf("(none)", warning), headers("Database", "Gradle"))
    run("leave bob", "action ShutdownCodeWithMeAction")
    // In a new session the dismissal no longer applies, and Database warns again.
    start()
    run("as bob follow host")
    assertEquals(listOf(warning), headers("Database"))
  }
}
