/*
 * End-to-end tests of following, jumping and sharing popups, documentation, completion and carets.
 * They drive the shared TestHost with text commands such as "as bob follow carol" and look for
 * substrings in the joined output. Before each test, A.kt and B.kt are written into the project, a
 * session is started and guests bob and carol are admitted. After each test, documentation, focus
 * and editors are closed, the guests leave, the host unfollows and the session is shut down.
 * Results are read from the manager's followers map and from the guests' protocol models.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.core.protocolModel
import console.TestHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class FollowingTest {
  private val host = TestHost.host
  private val me = BackendUserSettings.hostUserName
  /**
   * This is a getter, so every read returns the live map, which is keyed by follower id and holds
   * the lead's id.
   */
  private val following get() = FollowMeManager.getInstance(host.project).followers

  private fun run(vararg lines: String) = TestHost.run(*lines).joinToString("\n")

  /**
   * Looks up the guest's project session by its ClientId. The !! makes the test fail if that guest
   * has not joined.
   */
  private fun model(guest: String) = ClientSessionsManager.getProjectSession(host.project, ClientId(guest))!!.protocolModel

  /**
   * The lambda puts the whole output into the failure message.
   */
  private fun assertIn(part: String, output: String) = assertTrue(part in output) { output }

  /**
   * The click command's first argument is the number of distinct notifications logged so far,
   * followed by the action's text.
   */
  private fun click(action: String) = run("click ${HeadlessUi.log.mapNotNull { it.subject as? Notification }.distinct().size} $action")

  @BeforeEach
  fun startSession() {
    val dir = Path.of(host.project.basePath!!)
    Files.writeString(dir.resolve("A.kt"), "// Says hello\nval greeting = \"hi\"\nfun main() = println(greeting)\n")
    Files.writeString(dir.resolve("B.kt"), "fun other() = 1\n")
    System.setProperty("ide.experimental.ui", "false")
    // With null, the join dialogs stay open until the script answers them with its "ok" lines.
    HeadlessUi.defaultDialogExitCode = null
    run("action GetJoinLinkAction", "join bob", "ok", "join carol", "ok")
  }

  @AfterEach
  fun endSession() {
    ActionManagerEx.lastPreformedActionId = null
    // These closes run while both guests are still present, before the leave commands.
    run("as host doc close", "as host focus", "as host close A.kt", "as host close B.kt")
    // Exit code 1 is DialogWrapper's cancel code. Dialogs that come up while guests leave or the
    // session shuts down are answered with it.
    HeadlessUi.defaultDialogExitCode = 1
    run("leave bob", "leave carol", "as host unfollow", "action ShutdownCodeWithMeAction")
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `following and stopping reach guests' models and the host's lead and followers, local writes are ignored`() {
    run("as bob follow carol")
    assertEquals(setOf(RdUserId("bob")), model("carol").userModel.followers)
    assertEquals(RdUserId("carol"), model("bob").userModel.follow.value)
    // A guest writing its own follow property is not taken over by the host, so carol stays out of
    // the following map.
    model("carol").userModel.follow.set(RdUserId("bob"))
    assertNull(following[ClientId("carol")])
    run("as bob unfollow")
    assertTrue(model("carol").userModel.followers.isEmpty() && model("bob").userModel.follow.value == null)

    val users = UserManager.getInstance(host.project)
    // carol follows the host and the host follows bob, so the report names bob as lead and carol
    // as the host's follower.
    assertIn("host's lead: bob, recent lead: bob, followers: [carol]", run("as carol follow host", "as host follow bob"))
    assertEquals(setOf(RdUserId("Host")), model("bob").userModel.followers)
    // After unfollowing, the lead becomes null but the recent lead stays bob, and carol still
    // follows the host.
    assertIn("host's lead: null, recent lead: bob", run("as host unfollow"))
    assertEquals(listOf("carol"), users.followers.map { it.name })
  }

  @Test
  fun `a chain is retargeted and the follower told, the host by a notification, a guest through its model`() {
    // The host asks for bob, who already follows carol, so the host is redirected to carol and
    // told by a notification.
    assertIn("[notification] Following: bob is following carol, so you now follow carol.", run("as bob follow carol", "as host follow bob"))
    assertEquals(ClientId("carol"), following[ClientId.localId])
    run("as host unfollow", "as bob unfollow", "as carol follow host")
    // This time carol follows the host, so bob, asking for carol, is redirected to the host and
    // told through his model.
    assertIn("[to bob] you follow $me, whom carol follows", run("as bob follow carol"))
    assertEquals(ClientId.localId, following[ClientId("bob")])
  }

  @Test
  fun `asking to follow or to stop - the host accepts, declines or is forced, a guest is asked through its model`() {
    assertIn("[notification] Follow request: bob asks you to follow them. [actions: Follow, Decline]", run("as bob ask host"))
    // Declining leaves the host without a lead. Accepting in the next steps makes the host follow
    // bob, and bob's release ends it.
    click("Decline")
    assertNull(following[ClientId.localId])
    run("as bob ask host")
    click("Follow")
    assertEquals(ClientId("bob"), following[ClientId.localId])
    run("as bob release host")
    assertNull(following[ClientId.localId])
    // With force, no choice is offered and the host follows carol at once.
    assertIn("You are now following carol.", run("as carol ask host force"))
    assertEquals(ClientId("carol"), following[ClientId.localId])

    // Requests aimed at a guest go through that guest's model, not a notification.
    assertIn("[to carol] $me asks you to follow", run("as host ask carol"))
    assertIn("[to carol] you are asked to stop following", run("as host release carol"))
  }

  @Test
  fun `a jump opens the other user's selected file, or the tool window tab that user has focused`() {
    // carol has no file open yet, so bob's jump selects nothing.
    assertFalse("selects" in run("as bob jump carol"))
    assertIn("[editor] bob selects A.kt", run("as carol open A.kt", "as bob jump carol"))
    assertIn("[editor] Host selects A.kt", run("as host jump carol"))
    // Jumping to a user who has a tool window focused sends the jumper to that window through its
    // model. For the host as jumper, the tab is included when carol names one.
    assertIn("[focus to bob] jump to tool window Project", run("as host focus Project", "as bob jump host"))
    assertIn("[focus] host jumps to tool window Project tab Files", run("as carol focus Project Files", "as host jump carol"))
  }

  @Test
  fun `followers are taken to the lead's focused tool window once, stopping clears it`() {
    // bob is taken to carol's focused tool window once. The host, following later, gets no focus
    // message, and bob gets it again only after following anew.
    assertIn("[focus to bob] jump to tool window Terminal tab Local", run("as bob follow carol", "as carol focus Terminal Local"))
    assertFalse("focus to" in run("as host follow carol"))
    assertIn("[focus to bob] jump to tool window Terminal tab Local", run("as bob unfollow", "as bob follow carol"))
    assertIn("[focus to carol] jump to tool window Project", run("as carol follow host", "as host focus Project"))
  }

  @Test
  fun `a lead's popup from an allowed action reaches the host and guests that follow, others do not`() {
    run("as host follow bob", "as carol follow bob")
    // The popup command takes the action id, the title and the locations.
    val shown = run("as bob popup ShowUsages Usages A.kt:2 B.kt:1")
    assertIn("[popup] Usages: A.kt:2, B.kt:1", shown)
    assertIn("[to carol] lead's popup Usages: [A.kt:2, B.kt:1]", shown)
    assertIn("[popup closed] Usages", run("as bob popup close"))
    // A popup from SearchEverywhere reaches nobody, so the output is empty.
    assertEquals("", run("as bob popup SearchEverywhere Search x"))

    run("as host unfollow", "as carol follow host", "as bob follow host")
    // The host has no file open yet, so its popup reaches no follower. After it opens A.kt, the
    // same popup reaches both bob and carol.
    assertFalse("lead's popup" in run("as host popup ShowUsages Usages A.kt:2", "as host popup close"))
    val hosts = run("as host open A.kt", "as host popup ShowUsages Usages A.kt:2 B.kt:1", "as host popup close")
    assertIn("[to carol] lead's popup Usages: [A.kt:2, B.kt:1]", hosts)
    assertIn("[to bob] lead's popup Usages: [A.kt:2, B.kt:1]", hosts)
    assertFalse("lead's popup" in run("as host popup SearchEverywhere Search x", "as host popup close"))
  }

  @Test
  fun `quick documentation, a link in it and its closing reach followers that show the same document`() {
    // bob's caret is at the same offset 55 in A.kt as the host's. carol moves to B.kt, so only bob
    // shows the host's document.
    run("as bob follow host", "as carol follow host", "as host caret A.kt 55", "as bob caret A.kt 55", "as carol open B.kt")
    val shown = run("as host doc")
    // In the host's popup the quotes are HTML-escaped, while the text sent to bob keeps them
    // plain.
    assertIn("[popup] Documentation for greeting: val greeting = &quot;hi&quot; Says hello", shown)
    // bob's model holds exactly one documentation session. Its key appears in each message about
    // it.
    val id = model("bob").quickDocHostModel.quickDocSessions.keys.single()
    assertIn("[to bob] quick documentation $id: val greeting = \"hi\" Says hello", shown)
    assertFalse("to carol" in shown)
    assertIn("[to bob] quick documentation $id: fun main() = println(greeting)", run("as host doc link main"))
    assertIn("[to bob] quick documentation $id closed", run("as host doc close"))

    // With bob as lead, his own documentation popup shows and closes.
    run("as bob unfollow", "as host follow bob")
    assertIn("[popup] Documentation for greeting", run("as bob doc"))
    assertIn("[popup closed] Documentation for greeting", run("as bob doc close"))
    Files.writeString(Path.of(host.project.basePath!!, "E.kt"), "")
    // An empty file gives the "No documentation found." popup.
    assertIn("[popup] No documentation found.", run("as bob open E.kt", "as bob doc", "as bob doc close"))
  }

  @Test
  fun `a lead's completion reaches followers on the same document, not full-sync ones, and hides with it`() {
    // All three users have A.kt open, and both the host and carol follow bob.
    run("as host follow bob", "as carol follow bob", "as bob open A.kt", "as host open A.kt", "as carol open A.kt")
    assertIn("[lookup] for $me: greeting, grep", run("as bob complete greeting grep"))
    // carol's editor shows bob's lookup items, and they disappear after bob closes his lookup.
    assertIn("lookup [greeting, grep]", run("as carol editor A.kt"))
    assertIn("[lookup closed] for $me", run("as bob complete close"))
    assertFalse("lookup" in run("as carol editor A.kt"))

    run("as bob follow host", "as carol open B.kt")
    // Now bob and the host follow each other, which is a full sync, and carol is on B.kt. So bob's
    // lookup reaches nobody and the raw output is that single line.
    assertEquals(listOf("[lookup] for bob: main"), TestHost.run("as bob complete main"))
  }

  @Test
  fun `carets and selections show in the others' editors of the document with user and guide, and go`() {
    run("as host open A.kt", "as carol open A.kt", "as bob follow carol", "as bob caret A.kt 20 25")
    // bob's caret at 20 with selection 20..25 is shown in the host's A.kt, tagged with his lead
    // carol.
    assertIn("Host's A.kt: caret 0; shows [carol] caret 0, [bob, following carol] caret 20, selection 20..25", run("as host editor A.kt"))
    val carolOnly = "[editor] Host's A.kt: caret 0; shows [carol] caret 0"
    // bob opening B.kt takes his caret out of A.kt, so the last line shows only carol's caret.
    assertEquals(carolOnly, TestHost.run("as bob open B.kt", "as host editor A.kt").last())
    // A caret move followed by leaving still leaves only carol shown.
    run("as bob caret A.kt 30", "leave bob")
    assertEquals(carolOnly, run("as host editor A.kt"))
  }

  @Test
  fun `guests' models list each user's document, closing removes it, and an editor's active clients`() {
    run("as host open A.kt", "as bob open A.kt", "as carol open A.kt", "as carol open B.kt")
    val clients = model("carol").cwmActiveClientsModel.activeClients
    // The active-clients values are file paths, and substringAfterLast('/') keeps the name.
    // carol's latest file is B.kt.
    assertEquals(listOf("A.kt", "A.kt", "B.kt"), listOf("Host", "bob", "carol").map { clients[it]!!.value.substringAfterLast('/') })
    val editor = FileEditorManager.getInstance(host.project).selectedTextEditor!!
    // The host's selected editor is A.kt, which bob also has open. carol has moved to B.kt, so
    // only the host and bob are active there.
    assertEquals(setOf(ClientId.localId, ClientId("bob")), CWMUserFocusHost.getInstance(host.project).getActiveClients(editor, null).toSet())
    run("as bob close A.kt")
    // Closing A.kt removes bob's entry entirely instead of emptying it.
    assertEquals(setOf("Host", "carol"), clients.keys)
  }

  @Test
  fun `the trouble info gives the editors following section`() {
    val info = run("as host open A.kt", "as bob follow host", "as host troubleinfo")
    // Three users are counted (host, bob and carol), with one following pair: bob following the
    // host.
    assertIn("=== EDITORS FOLLOWING ===\nUsers: 3, following pairs: 1\n'bob' (bob) follows '$me' (Host)", info)
    assertIn("follower's file: none (differs from the lead's)", info)
  }
}
