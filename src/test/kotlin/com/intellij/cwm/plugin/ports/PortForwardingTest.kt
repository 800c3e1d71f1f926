/*
 * Tests the notifications that suggest forwarding a port that a process run on the host listens
 * on, and the port statistics. Each test starts a session in the classic UI. endSession stops the
 * run, makes bob leave, shuts the session down, removes every forwarded port and restores the
 * dialog code and property. suggestions keeps only "Port forwarding available" notifications that
 * came after those already logged when the test instance was created.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.notification.Notification
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import console.TestHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PortForwardingTest {
  private val manager = GlobalPortForwardingManager.getInstance()
  private val events = CodeWithMeLifecycleUsagesCollector.events

  /**
   * distinct keeps each notification once even if the log holds it under several entries.
   */
  private fun notifications() = HeadlessUi.log.mapNotNull { it.subject as? Notification }.distinct()

  /**
   * Taken when the instance is built; JUnit builds one instance per test by default, so each test
   * counts only its own suggestions.
   */
  private val earlier = notifications().size

  private fun suggestions() = notifications().drop(earlier).filter { it.title == "Port forwarding available" }

  @BeforeEach
  fun startSession() {
    System.setProperty("ide.experimental.ui", "false")
    HeadlessUi.defaultDialogExitCode = null
    TestHost.run("action GetJoinLinkAction")
  }

  @AfterEach
  fun endSession() {
    TestHost.run("stop", "leave bob", "action ShutdownCodeWithMeAction")
    manager.ports.forEach(manager::removePort)
    HeadlessUi.defaultDialogExitCode = 1
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `a listening run is suggested once, Forward forwards it and the statistics record it`() {
    val sessionId = BackendJoinLinkManager.getInstance(TestHost.host.project).currentSessionId!!
    TestHost.run("join bob", "ok", "run python3 -m http.server 0 --bind 127.0.0.1")
    // Polls up to 50 times at 100 ms, so at most about 5 seconds, for the first suggestion.
    repeat(50) { if (suggestions().isEmpty()) TestHost.run("sleep 100") }
    // The extra second gives a duplicate time to show up, so single() would then fail.
    TestHost.run("sleep 1000")
    val suggestion = suggestions().single()
    // The server binds port 0, so the port number is taken from "port N" in the notification text.
    val port = Regex("port (\\d+)").find(suggestion.content)!!.groupValues[1]

    // Notifications are clicked by 1-based index, hence the + 1.
    val output = TestHost.run("click ${notifications().indexOf(suggestion) + 1} Forward port $port")
    assertEquals(listOf(port.toInt()), manager.ports.map { it.targetPortNumber })
    assertTrue(suggestion.isExpired && output.any { it.startsWith("[balloon]") }) { output.toString() }
    TestHost.run("unforward $port")
    assertTrue(events.containsAll(listOf("port.forwarded session=$sessionId", "port.removed session=$sessionId")))
  }

  @Test
  fun `a port is suggested again once its suggestion expired, not while forwarded nor after the session`() {
    val echo = "run echo Listening on port 45678"
    // The same output printed twice leads to one suggestion only.
    TestHost.run(echo, echo)
    suggestions().single().expire()
    // Once the first suggestion has expired, the same port is suggested again, giving two.
    TestHost.run(echo)
    assertEquals(2, suggestions().size)
    suggestions().last().expire()
    manager.forwardPort(45678, PortType.TCP, emptySet())
    // Output printed while the port is forwarded or after shutdown adds no suggestion, so the
    // count stays at 2.
    TestHost.run(echo, "unforward 45678", "action ShutdownCodeWithMeAction", echo)
    assertEquals(2, suggestions().size)
  }

  @Test
  fun `a listening socket is suggested without any output`() {
    // The socket listens without printing anything, so the port must be found without reading the
    // output.
    TestHost.run("run python3 -c s=__import__('socket').socket();s.bind(('127.0.0.1',0));s.listen();__import__('time').sleep(20)")
    repeat(50) { if (suggestions().isEmpty()) TestHost.run("sleep 100") }
    assertEquals(1, suggestions().size)
  }

  @Test
  fun `port statistics are not recorded without a session`() {
    // Statistics events are only recorded within a session, so the count must stay the same here.
    TestHost.run("action ShutdownCodeWithMeAction")
    val before = events.size
    manager.forwardPort(45679, PortType.TCP, emptySet())
    TestHost.run("unforward 45679")
    assertEquals(before, events.size)
  }
}
