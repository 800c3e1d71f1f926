/*
 * Tests how the console host controls what guests may do. It covers project and guest permission
 * modes set through popups and dialogs, a maximum read from an OS config file, file checks over
 * excluded folders and archive entries, and guests' permission requests. Each test drives the
 * shared TestHost through console commands with run, which returns the UI log lines the commands
 * added. The tests assert on those lines, on dumped permission models and on statistics events.
 * cleanUp puts back the system properties, dialog answers, current project, stored read-only model
 * and the perm folder, so no test depends on another's leftovers.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.LogFile
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector
import com.intellij.testFramework.LightVirtualFileBase
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.permissions.PermissionModel
import console.TestHost
import console.TestHost.run
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PermissionsTest {
  private val host = TestHost.host
  private val home = host.project
  /**
   * Guests added by start, kept so cleanUp can make each one leave.
   */
  private val joined = mutableListOf<String>()

  private fun start(vararg guests: String) {
    // The classic UI and an OK answer to every dialog hold only while the link is made and the
    // guests join; both are reset right after.
    System.setProperty("ide.experimental.ui", "false")
    HeadlessUi.dialogAnswerer = { DialogWrapper.OK_EXIT_CODE }
    // Each guest is recorded in joined while its join command is built, and the commands run after
    // the link action in one call.
    run("action GetJoinLinkAction", *guests.map { joined += it; "join $it" }.toTypedArray())
    System.clearProperty("ide.experimental.ui")
    HeadlessUi.dialogAnswerer = null
    HeadlessUi.defaultDialogExitCode = null
  }

  private fun out(vararg lines: String) = run(*lines).toString()

  /**
   * Dumps the permissions held in the given guest's application session; the !! fail the test if
   * that guest has no session or no permissions yet.
   */
  private fun model(guest: String) =
    ClientSessionsManager.getAppSession(ClientId(guest))!!.protocol.userPermissionModel.clientPermissions.value!!.dump()

  /**
   * Writes a single CodeWithMe.properties line into a new temp folder and points
   * remoteDev.osConfig.dir at it; the folder is returned so a test can add files next to it.
   */
  private fun maximum(line: String) = Files.createTempDirectory("os").also {
    Files.writeString(it.resolve("CodeWithMe.properties"), line)
    System.setProperty("remoteDev.osConfig.dir", "$it")
  }

  /**
   * Asks whether guest pim may reach perm/path and strips the prefix, e.g. giving "src/A.kt
   * writable"; single() fails unless exactly one line comes back.
   */
  private fun check(path: String) = run("permissions check pim perm/$path").single().substringAfter("pim: perm/")

  /**
   * Clicks the action on the newest notification: with n notifications listed, the last one has
   * the 1-based index n.
   */
  private fun click(action: String) = out("click ${run("notifications").size} $action")

  @AfterEach
  fun cleanUp() {
    listOf("ide.experimental.ui", "remoteDev.osConfig.dir", "ide.permissions.api.enabled").forEach(System::clearProperty)
    HeadlessUi.dialogAnswerer = null
    HeadlessUi.defaultDialogExitCode = DialogWrapper.CANCEL_EXIT_CODE
    host.project = home
    // Guests leave before the session shuts down and before the stored model goes back to
    // read-only, so the next test starts from read-only permissions.
    joined.forEach { run("leave $it") }
    run("action ShutdownCodeWithMeAction")
    PermissionStore.getInstance(home).model = PermissionModel.READONLY
    // Removes the files the archive and levels test wrote under the project.
    Path.of(home.basePath!!, "perm").toFile().deleteRecursively()
  }

  @Test
  fun `project and guest modes reach guests, capped by the OS maximum, a guest's own wins`() {
    start("pia", "per")
    // The terminal cap applies to everything below, which is why both guests later show
    // terminal=Readonly.
    maximum("maxTerminalAccess=Readonly")
    assertTrue("Permissions of per: 1. Read-only (current); 2." in out("action CWMHostShowPopupAction", "choose 4", "choose 4", "choose 3"))
    // Under the read-only terminal cap, the combo offers only No access and Read-only.
    assertTrue("combo box: *No access, Read-only\n" in out("action ShowPermissionsAction", "combo 1 Custom…", "ok"))
    // Only lines sent to a guest are kept, and only pia is told of the change to Custom.
    assertEquals(listOf("[notification (to pia)] Permissions changed to Custom: You now have custom access."),
                 run("combo 1 Edit", "combo 2 Read-only", "ok").filter { "(to" in it })
    assertTrue(model("pia").startsWith("files=FullAccess, terminal=Readonly, run=Disabled"))
    // pia's live model equals the stored project model, so the custom project mode was saved.
    assertEquals(model("pia"), PermissionStore.getInstance(home).model.dump())
    // per keeps run=FullAccess while pia has run=Disabled, so per's own mode wins over the project
    // mode, though the terminal cap still applies.
    assertTrue(model("per").startsWith("files=FullAccess, terminal=Readonly, run=FullAccess"))

    // Set again because start cleared it after joining.
    System.setProperty("ide.experimental.ui", "false")
    run("action CWMHostShowPopupAction", "choose 4", "choose 4", "combo 1 Read-only", "ok")
    assertEquals(PermissionModel.READONLY.dump(), model("pia"))
    // Opening another folder changes host.project, which cleanUp puts back to home.
    assertTrue("ShowPermissionsAction is hidden" in out("open " + Files.createTempDirectory("other"), "action ShowPermissionsAction"))
  }

  @Test
  fun `the OS maximum caps a model when read and loaded, logging it`() {
    PermissionStore.getInstance(home).model = PermissionModel.FULL_ACCESS
    // The cap file also holds an unreadable run value; the level names are read case-insensitively
    // here, as "readonly" ends up as Readonly.
    val stored = Files.createDirectories(maximum("maxTerminalAccess=readonly\nmaxRunAccess=nonsense").resolve(".collab-host"))
    // The levels line reads "FullAccess,FullAccess,FullAccess,FullAccess," with a trailing comma.
    Files.writeString(stored.resolve("project.properties"), "codeWithMe.permissions.levels=" + "FullAccess,".repeat(4))
    // The stored FULL_ACCESS model comes back capped: terminal drops to Readonly and run shows
    // Disabled.
    assertEquals("files=FullAccess, terminal=Readonly, run=Disabled, toolWindows=FullAccess, excluded=[]",
                 CwmSharedPermissionManager.getInstance(home).getProjectPermissionModel(home).dump())
    // Opens the folder holding .collab-host, so its project.properties is loaded and capped as
    // well, and the reduction is written to the log.
    host.execute("open ${stored.parent}")
    assertEquals(TerminalAccessLevel.Readonly, CwmSharedPermissionManager.getInstance(host.project).getTerminalAccess(ClientId("x")))
    assertTrue("reduced from FullAccess to Readonly" in Files.readString(LogFile.file))
  }

  @Test
  fun `checks follow levels, excluded segments and archives, with and without the API`() {
    val base = Path.of(home.basePath!!, "perm")
    // secretive shares the prefix of secret, showing that exclusion matches whole path segments
    // and not text prefixes.
    listOf("src/A.kt", "secret/s.txt", "secretive/t.txt").map(base::resolve).forEach { Files.createDirectories(it.parent); Files.writeString(it, "") }
    ZipOutputStream(Files.newOutputStream(base.resolve("lib.jar"))).use { it.putNextEntry(ZipEntry("pkg/R.txt")) }
    start("pim")
    val manager = CwmSharedPermissionManager.getInstance(home)
    val excluded = listOf(base.resolve("secret"), base.resolve("lib.jar"))
    // Edit rights as in EDIT_FILES, except for the secret folder and the jar.
    manager.applyProjectPermissionModel(home, object : PermissionModel by PermissionModel.EDIT_FILES {
      override fun getExcludedFiles() = excluded
    })
    host.settle()
    val expected = "src/A.kt writable, secret/s.txt hidden, secretive/t.txt writable, secret hidden, lib.jar!/pkg/R.txt hidden"
    // Each path in expected is checked and the answers are joined again; the result must match,
    // e.g. "secret/s.txt hidden" inside an excluded folder and "lib.jar!/pkg/R.txt hidden" inside
    // an excluded jar.
    assertEquals(expected, expected.split(", ").joinToString { check(it.substringBefore(" ")) })
    // Light files with no real file system; their visibility has to follow originalFile, giving
    // visible for A.kt and hidden for s.txt.
    val light = listOf("src/A.kt", "secret/s.txt").map { path ->
      object : LightVirtualFileBase(path) {
        override val path = path
        override val fileSystem = object : VirtualFileSystem() { override fun findFileByPath(path: String): VirtualFile? = null }
        override val isDirectory = false
        override val isValid = true
        override val parent: VirtualFile? = null
        override fun contentsToByteArray() = ByteArray(0)
      }.apply { originalFile = LocalFileSystem.findFileByPath("$base/$path") }
    }
    assertEquals(listOf(true, false), light.map { manager.isVisible(ClientId("pim"), it) })
    assertTrue("run Disabled, tool windows Readonly, full access false; granted: FILE_READ, FILE_WRITE, TOOL_WINDOW_READ]" in out("permissions check pim"))
    // Same exclusions, now on top of read-only levels.
    manager.applyProjectPermissionModel(home, object : PermissionModel by PermissionModel.READONLY {
      override fun getExcludedFiles() = excluded
    })
    host.settle()
    System.setProperty("ide.permissions.api.enabled", "true")
    // With the permissions API on, a folder and a file both answer read-only, and excluded files
    // stay hidden.
    assertEquals("src read-only, src/A.kt read-only, secret/s.txt hidden", listOf("src", "src/A.kt", "secret/s.txt").joinToString(transform = ::check))
    // The local (host) client can still write the excluded file.
    assertTrue(manager.isWritable(ClientId.localId, LocalFileSystem.findFileByPath("$base/secret/s.txt")!!))
  }

  @Test
  fun `requests are allowed, declined, replaced or time out, reported, and refusals send levels`() {
    start("pat")
    assertTrue("(to pat)] Asking to edit files: Your request" in out("permissions request pat edit"))
    val approved = click("Allow Editing")
    // The approval is reported on the request itself, with no separate "changed" notification.
    assertTrue("(to pat)] Asking to edit files: The host accepted" in approved && "changed" !in approved)
    assertEquals(PermissionModel.EDIT_FILES.dump(), model("pat"))
    run("permissions request pat full")
    // Asking again while the full access request is open makes the host's earlier prompt expire.
    assertTrue("expired] pat asks for full" in out("permissions request pat edit"))
    assertTrue("(to pat)] Asking to edit files: The host declined" in click("Decline"))
    run("permissions request pat full")
    // An open request times out after 180 seconds: nothing at 179, declined after one more second.
    assertTrue("declined" !in out("permissions wait 179") && "(to pat)] Asking for full access: The host declined" in out("permissions wait 1"))
    val session = BackendJoinLinkManager.getInstance(home).currentSessionId
    // Only this session's finished requests from pat are compared, by the text after "level=".
    assertEquals(listOf("editfiles result=Approved", "editfiles result=Declined", "fullaccess result=Ignored"),
                 CodeWithMeLifecycleUsagesCollector.events.filter { "finished session=$session client=pat" in it }.map { it.substringAfter("level=") })

    // The last word of each answer is the level a refusal offers, e.g. FILE_WRITE gives
    // EDIT_FILES, RUN_READ gives FULL_ACCESS and owner gives nothing.
    assertEquals(listOf("EDIT_FILES", "FULL_ACCESS", "EDIT_FILES", "FULL_ACCESS", "nothing"),
                 listOf("FILE_WRITE", "TERMINAL_READ FILE_READ", "levels FILE_WRITE", "levels RUN_READ", "owner").map {
                   run("permissions deny pat $it").single().substringAfterLast(" ")
                 })
    val placeholder = out("permissions placeholder pat click")
    assertTrue("pat sees: You have no access to this tool window" in placeholder && "pat asks for full access" in placeholder)
  }
}
