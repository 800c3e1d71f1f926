// Console commands for guest permissions: what a guest may do and see, a guest's request for more, what the host
// sends when it refuses a guest's action, the disabled tool window's placeholder, and the scheduler's clock.
package console

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.permissions.toLevel
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.JarFileSystem
import com.intellij.platform.ide.core.permissions.impl.IdePermission
import com.intellij.platform.ide.core.permissions.impl.IdePermissionManager
import com.intellij.util.concurrency.EdtExecutorService
import com.jetbrains.codeWithMe.model.PermissionsLevelModel
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionInteractionManager
import java.nio.file.Path
import java.util.concurrent.TimeUnit

fun ConsoleHost.permissionsCommands(words: List<String>): Boolean = when (words[0]) {
  "permissions" -> {
    val guest = ClientSessionsManager.getProjectSession(project, ClientId(words[2]))?.takeIf { it.isGuest }
    when {
      words[1] == "wait" -> EdtExecutorService.advance(words[2].toLong(), TimeUnit.SECONDS)
      guest == null -> HeadlessUi.record("error", "no guest ${words[2]}")
      else -> permissions(words[1], guest, words.drop(3))
    }
    true
  }
  else -> false
}

private fun ConsoleHost.permissions(command: String, session: ClientProjectSession, args: List<String>) {
  val name = session.name
  val interaction = PermissionInteractionManager.getInstance(session)
  when (command) {
    "check" -> ClientId.withClientId(session.clientId) {
      val manager = ClientPermissionManager.getInstance(session)
      val path = args.firstOrNull() ?: return@withClientId HeadlessUi.record("permissions", "$name: files ${manager.fileAccess}, " +
        "terminal ${manager.terminalAccess}, run ${manager.runAccess}, tool windows ${manager.toolWindowAccess}, " +
        "full access ${manager.hasFullAccess()}; granted: " + IdePermission.entries.filter {
          session.appSession.getService(IdePermissionManager::class.java)!!.isGranted(it)
        }.joinToString())
      val full = Path.of(project.basePath!!).resolve(path).toString()
      val file = (if ("!/" in full) JarFileSystem else LocalFileSystem).findFileByPath(full)
                 ?: return@withClientId HeadlessUi.record("error", "no file $path")
      val access = if (!manager.isVisible(file)) "hidden" else if (manager.isWritable(file)) "writable" else "read-only"
      HeadlessUi.record("permissions", "$name: $path $access")
    }
    "request" -> ClientId.withClientId(session.clientId) {
      val level = if (args[0] == "full") PermissionsLevelModel.FULL_ACCESS else PermissionsLevelModel.EDIT_FILES
      session.appSession.protocol.userPermissionModel.requestPermissionsChange.start(session.lifetime, level)
    }
    "deny" -> {
      val sent = mutableListOf<String>()
      val listening = LifetimeDefinition()
      val model = session.appSession.protocol.userPermissionModel
      model.notifyNotPermitted.advise(listening) { sent += "${it.text} needs ${it.requiredLevel}" }
      when (args[0]) {
        "owner" -> interaction.notifyNotPermitted("console action", AccessRequirements.Owner)
        "levels" -> interaction.notifyNotPermitted("console action",
                                                   AccessRequirements.of(*args.drop(1).map { IdePermission.valueOf(it).toLevel() }.toTypedArray()))
        else -> interaction.notifyNotPermitted("console action", args.map { IdePermission.valueOf(it) })
      }
      listening.terminate()
      HeadlessUi.record("permissions", "to $name: " + sent.joinToString().ifEmpty { "nothing" })
    }
    "placeholder" -> {
      val placeholder = interaction.getDisabledToolwindowAccessPlaceholder()
      HeadlessUi.record("permissions", "$name sees: " + listOfNotNull(placeholder.text, placeholder.secondaryText).joinToString(" ") {
        it.parts.joinToString("") { part -> part.text }
      })
      if (args.firstOrNull() == "click") placeholder.actions.forEach { it.click.fire(Unit) }
    }
    else -> HeadlessUi.record("error", "unknown command: permissions $command")
  }
}
