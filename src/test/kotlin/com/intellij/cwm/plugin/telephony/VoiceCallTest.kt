/*
 * Tests the host's voice call toggle and the call state the guests see. call runs the call console
 * command: its first line describes the host and any further lines describe each guest.
 * bobSeenByAnn reads bob's telephony property from ann's session model. endSession turns telephony
 * back on through the event thread, restores the dialog code, makes both guests leave, shuts the
 * session down and clears the classic UI property.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.getTelephonyModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import console.TestHost
import console.TestHost.run
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class VoiceCallTest {
  private val project get() = TestHost.host.project

  private fun call() = run("call")

  private fun bobSeenByAnn() = ClientSessionsManager.getProjectSession(project, ClientId("ann"))!!
    .protocolModel.userModel.userProperties[RdUserId("bob")]!!.telephonyProperty.value

  @AfterEach
  fun endSession() {
    // invokeAndWait sets the flag on the event thread and blocks until done, so it is on again
    // before the guests leave.
    EventQueue.invokeAndWait { BackendTelephonyManager.getInstance(project).isTelephonyEnabled.set(true) }
    HeadlessUi.defaultDialogExitCode = 1
    run("leave bob", "leave ann", "action ShutdownCodeWithMeAction")
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `the call toggle shows in the classic UI with a call link, says what it does, flips, is kept`() {
    // Before any session exists, the call group is hidden.
    assertEquals(listOf("[action] HostCodeWithMeCallMainGroup is hidden"), run("action HostCodeWithMeCallMainGroup"))
    run("action GetJoinLinkAction", "choose 1")
    // With the new UI left on, the toggle is hidden even during a session.
    assertTrue(call().single().endsWith("action: (hidden)"))
    System.setProperty("ide.experimental.ui", "false")
    assertEquals(emptyList<String>(), run("action HostCodeWithMeCallMainGroup"))
    // The call is on by default, and the host alone makes one user in the call.
    assertEquals(listOf("[call] voice call on; host in call: true; users in call: 1; action: Turn Off Voice Call"), call())

    run("action EnableVoiceCallAction")
    assertEquals(listOf("[call] voice call off; host in call: false; users in call: 0; action: Turn On Voice Call"), call())
    assertEquals("telephony.enabled.from.action project=${project.name} enabled=false", CodeWithMeLifecycleUsagesCollector.events.last())
    // A newly built manager reads false as well, so the flag outlives the instance.
    assertFalse(BackendTelephonyManager(project).isTelephonyEnabled.value)
    run("action EnableVoiceCallAction")
    assertTrue(BackendTelephonyManager(project).isTelephonyEnabled.value)
  }

  @Test
  fun `guests in the call are counted, mirrored, and told the flag and count`() {
    System.setProperty("ide.experimental.ui", "false")
    HeadlessUi.defaultDialogExitCode = null
    run("action GetJoinLinkAction", "join bob", "ok", "join ann", "ok", "call bob join")
    // drop(1) skips the host line; 2 users are the host and bob.
    assertEquals(listOf("[call] bob: enabled true, users in call 2", "[call] ann: enabled true, users in call 2"), call().drop(1))
    assertTrue(bobSeenByAnn()!!.isJoinedToCall.value)

    run("action EnableVoiceCallAction")
    // Turning the call off takes the host out of the count, so ann sees 1.
    assertEquals("[call] ann: enabled false, users in call 1", call().last())
    assertTrue("[notification] Voice call: 2 participants are in the call. [actions: Join the call]" in run("call ann join"))
    run("click ${HeadlessUi.log.mapNotNull { it.subject as? Notification }.distinct().indexOfLast { it.title == "Voice call" } + 1} Join the call")
    assertEquals("[call] ann: enabled false, users in call 3", call().last())
    run("call bob leave")
    // Once bob leaves the call, ann's session holds no telephony property for him.
    assertNull(bobSeenByAnn())

    run("call bob join", "action EnableVoiceCallAction")
    // The session view from before two more flips; it must not hear camera changes made
    // afterwards.
    val first = BackendTelephonyManager.getInstance(project).telephonySessionView.value!!
    val stale = mutableListOf<Boolean>()
    first.userEnabledCamera.advise(Lifetime.Eternal) { stale += it.first }
    run("action EnableVoiceCallAction", "action EnableVoiceCallAction")
    val bobsCall = ClientSessionsManager.getProjectSession(project, ClientId("bob"))!!.protocolModel.getTelephonyModel().guestUserTelephonyProperties
    EventQueue.invokeAndWait { bobsCall.value!!.isCameraEnabled.set(true) }
    // Nothing reached the old view, while the current one lists bob with his camera on.
    assertEquals(emptyList<Boolean>(), stale)
    assertEquals(listOf("bob"), BackendTelephonyManager.getInstance(project).telephonySessionView.value!!.usersWithCamera.map { it.name })
  }
}
