// Console commands for guests: what the host sent a guest (its protocol models), the user actions the host has on a
// guest, and a guest's protocol reporting models out of sync.
package console

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.PermissionModel

fun ConsoleHost.guestsCommands(words: List<String>): Boolean = when (words[0]) {
  "model" -> {
    val session = ClientSessionsManager.getProjectSession(project, ClientId(words[1])) ?: error("no guest ${words[1]} in ${project.name}")
    val solution = session.protocolModel
    (listOf(solution) + ProtocolExtensions.of(solution) + ProtocolExtensions.of(session.appSession.getProtocol())).forEach {
      HeadlessUi.record("model", render(it))
    }
    true
  }
  "user" -> {
    val manager = UserManager.getInstance(project)
    val user = manager.users.values.firstOrNull { it.name == words[1] } ?: error("no user ${words[1]} in ${project.name}")
    val actions = manager.createUserActions(user).filter { it !is Separator }
    val text = words.drop(2).joinToString(" ")
    if (text.isEmpty()) HeadlessUi.record("user", "${user.name} (colour ${user.colorBucket}): " + actions.joinToString { it.templatePresentation.text ?: "" })
    else (actions.firstOrNull { it.templatePresentation.text == text } ?: error("no action $text for ${user.name}"))
      .actionPerformed(AnActionEvent(SimpleDataContext.getProjectContext(project), Presentation(), "console"))
    true
  }
  "outofsync" -> {
    val session = ClientSessionsManager.getAppSession(ClientId(words[1])) ?: error("no guest ${words[1]}")
    (session.getProtocol() as Protocol).outOfSyncModels.add(words[2])
    true
  }
  else -> false
}

/** A model as its class name and its reactive members' values; a value that is itself a model is shown the same way. */
private fun render(value: Any?): String = when (value) {
  is IPropertyView<*> -> render(value.value)
  is IOptPropertyView<*> -> render(value.valueOrNull)
  is PermissionModel -> value.dump()
  is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${render(it.key)}=${render(it.value)}" }
  is Collection<*> -> value.joinToString(", ", "[", "]") { render(it) }
  null -> "null"
  else -> value.javaClass.declaredFields.filter { ISource::class.java.isAssignableFrom(it.type) && !ISignal::class.java.isAssignableFrom(it.type) }
    .takeIf { it.isNotEmpty() }
    ?.joinToString(", ", value.javaClass.simpleName + "(", ")") { it.isAccessible = true; "${it.name}=${render(it.get(value))}" }
    ?: value.toString()
}
