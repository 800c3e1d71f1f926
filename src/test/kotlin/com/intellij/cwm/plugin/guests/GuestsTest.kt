/*
 * Tests admitting guests to a session. They cover the join dialog and its permission mode, the
 * guest limit, what an admitted guest is told, the version-mismatch notification, removing a
 * guest, the host-under-modality state shown to guests, and dialogs routed to a guest. Each test
 * starts a session with the classic UI and leaves dialogs open for the script's answers. The
 * teardown cancels every open dialog, unregisters the remaining guest sessions on the event thread
 * and shuts the session down.
 */
package com.intellij.cwm.plugin.guests

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.rd.ide.model.hostModalityStateModel
import com.jetbrains.rdserver.core.protocolModel
import console.TestHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class GuestsTest {
  private val host = TestHost.host
  /**
   * This is a getter, so each read lists the guest sessions still registered.
   */
  private val guests get() = ClientSessionsManager.getProjectSessions(host.project, ClientKind.GUEST)

  private fun run(vararg lines: String) = TestHost.run(*lines).joinToString("\n")

  /**
   * The model command prints the guest's model as text, which the tests search for settings and
   * states.
   */
  private fun model(guest: String) = run("model $guest")

  @BeforeEach
  fun startSession() {
    System.setProperty("ide.experimental.ui", "false")
    HeadlessUi.defaultDialogExitCode = null
    run("action GetJoinLinkAction")
  }

  @AfterEach
  fun endSession() {
    // Sends one cancel for each dialog still open.
    HeadlessUi.openDialogs.reversed().forEach { run("cancel") }
    HeadlessUi.defaultDialogExitCode = 1
    // Guests are removed by unregistering their sessions on the event thread, not by leave
    // commands.
    EventQueue.invokeAndWait { guests.forEach { ClientSessionsManager.getInstance().unregisterSession(it.clientId) } }
    run("action ShutdownCodeWithMeAction")
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `the accept dialog shows the guest, the mode with its tooltip and the link to the permissions, accept admits, decline does not`() {
    val dialog = run("join bob")
    assertTrue("bob asks to join" in dialog && "Read-only (tooltip: Files: Read-only Terminal: No access" in dialog) { dialog }
    assertTrue("link: Change" in dialog) { dialog }
    assertTrue("Guest Permissions" in run("link Change"))
    try {
      run("combo 1 Edit files", "ok")
      // After the permissions dialog is closed, the join dialog is the only one open, and its mode
      // now shows Edit files.
      assertTrue("Edit files (tooltip: Files: Edit" in HeadlessUi.describe(HeadlessUi.openDialogs.single().contentPane).joinToString())
      assertTrue("bob joined" in run("ok"))
      assertTrue("clientPermissions=files=FullAccess" in model("bob"))
    }
    finally {
      // Resets the mode to Read-only, which another test expects in a new guest's model as
      // files=Readonly.
      run("action ShowPermissionsAction", "combo 1 Read-only", "ok")
    }

    // Cancelling the join dialog turns carol away, so bob stays the only guest.
    assertTrue("carol was not let in" in run("join carol", "cancel"))
    assertEquals(listOf("bob"), guests.map { it.name })
  }

  @Test
  fun `at the guest limit Accept is disabled with the upgrade warning until a guest leaves`() {
    // Three admitted guests reach the limit, so the fourth join shows Accept disabled.
    listOf("a", "b", "c").forEach { run("join $it", "ok") }
    val dialog = run("join d")
    assertTrue("link: Upgrade" in dialog && "button: Accept (disabled)" in dialog) { dialog }
    assertTrue("OK is disabled" in run("ok"))
    run("link Upgrade")
    // The Upgrade link opens a URL ending in /buy.
    assertTrue(BrowserUtil.openedUrls.last().endsWith("/buy"))

    val changed = run("leave a")
    // a leaving updates the still-open join request, so the warning disappears and the following
    // ok admits d.
    assertTrue("a left the session" in changed && "Join Request (changed)" in changed && "Upgrade" !in changed) { changed }
    assertTrue("d joined" in run("ok"))
  }

  @Test
  fun `an admitted guest is a user with its own colour, is told the settings, permissions and call, and the host hears of it`() {
    val joined = run("join bob", "ok")
    assertTrue("bob joined the session" in joined) { joined }
    val users = FollowMeManager.getInstance(host.project).users
    // The host and bob get different colour buckets.
    assertNotEquals(users.getValue(ClientId.localId).colorBucket, users.getValue(ClientId("bob")).colorBucket)
    val model = model("bob")
    listOf("telephonyEnabled=true", "language=en", "clientPermissions=files=Readonly").forEach { assertTrue(it in model) { model } }
  }

  @Test
  fun `models out of sync give one version-mismatch notification`() {
    run("join bob", "ok")
    // Two models out of sync for the same guest produce one notification, not two.
    val output = run("outofsync bob UserModel", "outofsync bob SettingsModel")
    assertEquals(1, Regex("bob runs another version").findAll(output).count()) { output }
  }

  @Test
  fun `kick from the user actions ends the guest's session, unregisters the user and stops its followers`() {
    run("join bob", "ok", "join carol", "ok")
    assertTrue("Remove from Session" in run("user bob"))
    run("user bob Follow")
    val manager = FollowMeManager.getInstance(host.project)
    // carol is made to follow bob on the event thread before bob is removed.
    EventQueue.invokeAndWait { manager.registerFollower(ClientId("carol"), ClientId("bob")) }

    assertTrue("bob left the session" in run("user bob Remove from Session"))
    assertEquals(listOf("carol"), guests.map { it.name })
    assertNull(manager.users[ClientId("bob")])
    // Removing bob clears his user entry and carol's follow of him, so no following entry is left.
    assertTrue(manager.followers.isEmpty())
  }

  @Test
  fun `a guest sees the host under modality while a modal dialog or progress is open`() {
    run("join bob", "ok", "join carol", "ok")
    run("action ShowPermissionsAction")
    // While a modal dialog is open, every guest gets a host-under-modality message.
    assertTrue(guests.all { "is busy in a modal window" in it.protocolModel.hostModalityStateModel.hostUnderModality.value!!.message })
    val progress = ProgressWindow("Indexing")
    EventQueue.invokeAndWait { progress.start() }
    // A running progress window replaces the message with its title. After it stops, the
    // still-open dialog brings the modal message back.
    assertTrue("is waiting for \"Indexing\"" in model("carol"))
    EventQueue.invokeAndWait { progress.stop() }
    assertTrue("is busy in a modal window" in model("carol"))
    run("cancel")
    // With the dialog cancelled, the state is null for every guest.
    assertTrue(guests.all { it.protocolModel.hostModalityStateModel.hostUnderModality.value == null })
  }

  @Test
  fun `a dialog opened under a guest's client id goes to that guest`() {
    run("join bob", "ok")
    // Running the action under bob's client id sends the dialog to bob.
    val output = run("action ShowPermissionsAction as bob")
    assertTrue(output.startsWith("[dialog to bob] Guest Permissions")) { output }
    run("cancel")
  }
}
