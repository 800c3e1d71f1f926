/*
 * Tests the session actions against the test lobby: starting a session and copying its join link,
 * starting a debug session, the start-session popup in both UIs, copying the link, ending the
 * session, an unreachable lobby and the session-limit dialog. It also checks the telephony
 * registry switch. SessionEvents records created and ended sessions from the moment it is
 * constructed. HeadlessUi.dialogAnswerer scripts the answers to dialogs, and teardown resets it
 * and shuts any session down.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.split.connection.SessionEndedReason
import console.TestHost
import console.TestHost.SessionEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.nio.file.Files

class SessionActionsTest {
  private val host = TestHost.host
  /**
   * This is a getter, so each read returns the current project's join-link manager.
   */
  private val manager get() = BackendJoinLinkManager.getInstance(host.project)

  @AfterEach
  fun endSession() {
    System.clearProperty("ide.experimental.ui")
    HeadlessUi.dialogAnswerer = null
    TestHost.run("action ShutdownCodeWithMeAction")
  }

  @Test
  fun `GetJoinLinkAction starts a session, copies its link and tells the listeners, then hides here and disables elsewhere`() {
    System.setProperty("ide.experimental.ui", "false")
    val events = SessionEvents()
    val output = TestHost.run("action GetJoinLinkAction")

    val data = manager.joinLinkData!!
    // The listeners hear of exactly one session, the one whose data the manager now holds, and the
    // lobby knows its id.
    assertEquals(listOf(data), events.created)
    assertTrue(TestHost.lobby.sessions.containsKey(data.sessionId))
    assertEquals(manager.existingJoinLink.toString(), TestHost.clipboard)
    assertTrue("[notification] The join link was copied to the clipboard" in output) { output.toString() }
    // In the project that owns the session, the action is hidden once the session runs.
    assertEquals(listOf("[action] GetJoinLinkAction is hidden"), TestHost.run("action GetJoinLinkAction"))

    val here = host.project
    // The open command switches the host to another project, where the action is disabled instead.
    // The finally block switches back so teardown ends the right session.
    host.execute("open " + Files.createTempDirectory("other"))
    try {
      assertEquals(listOf("[action] GetJoinLinkAction is disabled"), TestHost.run("action GetJoinLinkAction"))
    }
    finally {
      host.project = here
    }
  }

  @Test
  fun `GetDebugJoinLinkAction asks the lobby for a debug session`() {
    System.setProperty("ide.experimental.ui", "false")
    TestHost.run("action GetDebugJoinLinkAction")
    assertTrue(manager.currentSessionId!! in TestHost.lobby.debugSessions)
  }

  @Test
  fun `the start-session popup offers what the UI implies and starts a session`() {
    // The experimental UI property is unset here, and the popup offers Start Session. Choosing
    // item 1 creates a join link.
    val newUi = TestHost.run("action CWMHostShowPopupAction").single()
    assertTrue(newUi.startsWith("[popup]") && "Start Session" in newUi) { newUi }
    TestHost.run("choose 1")
    assertTrue(manager.existingJoinLink != null)

    System.setProperty("ide.experimental.ui", "false")
    val oldUi = TestHost.run("action CWMHostShowPopupAction").single()
    // With the session running and the classic UI selected, the popup offers the link, permissions
    // and end items.
    assertTrue(listOf("Copy Join Link", "Permissions", "End Session").all { it in oldUi }) { oldUi }
    TestHost.run("cancel")
  }

  @Test
  fun `CopyJoinLinkAction is hidden without a link and copies it with a notification`() {
    assertEquals(listOf("[action] CopyJoinLinkAction is hidden"), TestHost.run("action CopyJoinLinkAction"))
    System.setProperty("ide.experimental.ui", "false")
    TestHost.run("action GetJoinLinkAction")
    // The clipboard is filled with other text first, so the check proves that the action copied
    // the link.
    com.intellij.openapi.ide.CopyPasteManager.getInstance().setContents(com.intellij.util.ui.TextTransferable("other"))
    val output = TestHost.run("action CopyJoinLinkAction")
    assertEquals(manager.existingJoinLink.toString(), TestHost.clipboard)
    assertTrue("[notification] The join link was copied to the clipboard" in output) { output.toString() }
  }

  @Test
  fun `ShutdownCodeWithMeAction ends the session here and at the lobby`() {
    System.setProperty("ide.experimental.ui", "false")
    val events = SessionEvents()
    TestHost.run("action GetJoinLinkAction")
    val sessionId = manager.currentSessionId!!
    TestHost.run("action ShutdownCodeWithMeAction")

    // The listeners receive the session's end as a manual termination, and the lobby drops the
    // session.
    assertEquals(listOf(SessionEndedReason.ManualTermination), events.ended)
    assertNull(manager.existingJoinLink)
    assertFalse(TestHost.lobby.sessions.containsKey(sessionId))
    assertEquals(listOf("[action] ShutdownCodeWithMeAction is hidden"), TestHost.run("action ShutdownCodeWithMeAction"))
    // After shutdown, GetJoinLinkAction is available again.
    assertTrue(TestHost.run("action GetJoinLinkAction").none { "hidden" in it })
  }

  @Test
  fun `an unreachable lobby is retried, then reported, and no session starts`() {
    val settings = service<CodeWithMeSystemSettings>()
    System.setProperty("ide.experimental.ui", "false")
    // Nothing listens on port 1 of the loopback address, so every request fails. The 7000 ms sleep
    // waits until the retries are over and the failure is reported.
    settings.setLobbyUrlToPropertiesComponent(URI("http://127.0.0.1:1").toURL())
    try {
      val output = TestHost.run("sleep 300", "action GetJoinLinkAction", "sleep 7000")
      assertTrue(output.any { it.startsWith("[notification] The session could not be started") }) { output.toString() }
      assertNull(manager.existingJoinLink)
    }
    finally {
      // The lobby URL is cleared in the properties, and the sleep gives the change time to take
      // effect before the next test.
      settings.setLobbyUrlToPropertiesComponent(null)
      TestHost.run("sleep 300")
    }
  }

  @Test
  fun `a session limit shows the limit dialog, where retry asks again and close gives up`() {
    System.setProperty("ide.experimental.ui", "false")
    // A session held elsewhere makes the start run into the limit.
    TestHost.lobby.sessions["held elsewhere"] = Long.MAX_VALUE
    val answers = mutableListOf<String>()
    // The first limit dialog is answered OK, which asks again, and the second is answered Cancel,
    // which gives up. That makes two dialogs and no link.
    HeadlessUi.dialogAnswerer = { dialog ->
      answers += dialog.title
      if (answers.size == 1) DialogWrapper.OK_EXIT_CODE else DialogWrapper.CANCEL_EXIT_CODE
    }
    TestHost.run("action GetJoinLinkAction")
    assertEquals(2, answers.size)
    assertNull(manager.existingJoinLink)

    answers.clear()
    // This answerer frees the held session before answering OK, so the retry succeeds after one
    // dialog.
    HeadlessUi.dialogAnswerer = { dialog ->
      answers += dialog.title
      TestHost.lobby.sessions.remove("held elsewhere")
      DialogWrapper.OK_EXIT_CODE
    }
    TestHost.run("action GetJoinLinkAction")
    assertEquals(1, answers.size)
    assertTrue(manager.existingJoinLink != null)
  }

  @Test
  fun `the voice call joins on start only where the registry allows it`() {
    val telephony = com.intellij.cwm.plugin.common.telephony.TelephonyManager.getInstance(host.project)
    // joinCallOnStart is true by default and false while the registry key's property is "false".
    assertTrue(telephony.joinCallOnStart)
    System.setProperty(CwmFeatureRegistryUtil.telephonyEnabledRegistryKey, "false")
    try {
      assertFalse(telephony.joinCallOnStart)
    }
    finally {
      System.clearProperty(CwmFeatureRegistryUtil.telephonyEnabledRegistryKey)
    }
  }
}
