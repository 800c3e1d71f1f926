// The start: a console program that does the IDE's part for this plug-in. It loads META-INF/plugin.xml, opens the
// project folder named on its command line, starts the lobby stand-in on 127.0.0.1 (unless
// -DcodeWithMe.internal.lobby.url already names one), then runs one command a line and prints what the IDE would show.
package console

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.AcceptUserDialogService
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.popup.ListPopupImpl
import com.jetbrains.rd.protocol.ProtocolExtListeners
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocolModel
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class ConsoleHost(folder: Path) {
  val lobby: LobbyServer? = if (System.getProperty(LOBBY_URL_PROPERTY) == null) LobbyServer() else null
  var project: Project

  init {
    lobby?.let { System.setProperty(LOBBY_URL_PROPERTY, it.url) }
    PluginDescriptorLoader.load()
    HeadlessUi.registerServices()
    project = ProjectManager.getInstance().openProject(folder)
    val settings = service<CodeWithMeSystemSettings>()
    runBlocking {
      withTimeout(10_000) { settings.currentConfig.first { it != LobbyServerConfiguration.Loading } }
      withTimeoutOrNull(1_000) { settings.isCodeWithMeEnabled.first { it } }
    }
    settle()
  }

  /** Runs one command on the UI thread, then lets the work it queued finish. */
  fun execute(line: String) {
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return
    val done = CountDownLatch(1)
    val dialogsBefore = HeadlessUi.nestedLoops.keys.toSet()
    EventQueue.invokeLater {
      try {
        run(words)
      }
      catch (e: Exception) {
        HeadlessUi.record("error", "${e.message ?: e}")
        Logger.getInstance(ConsoleHost::class.java).warn("Command failed: $words", e)
      }
      finally {
        done.countDown()
      }
    }
    // A modal dialog that waits for its answer leaves the command running: the next lines answer it.
    while (!done.await(20, TimeUnit.MILLISECONDS) && HeadlessUi.nestedLoops.keys.all { it in dialogsBefore }) Unit
    settle()
  }

  private fun run(words: List<String>) {
    val rest = words.drop(1).joinToString(" ")
    when (words[0]) {
      "action" -> performAction(words[1], words.getOrNull(3).takeIf { words.getOrNull(2) == "as" })
      "notifications" -> notifications().forEachIndexed { index, it ->
        val actions = it.actions.joinToString { action -> action.templatePresentation.text ?: "" }
        HeadlessUi.record("notifications", "${index + 1}. ${it.title}: ${it.content}" + (if (it.isExpired) " (expired)" else " [$actions]"))
      }
      "click" -> {
        val notification = notifications()[words[1].toInt() - 1]
        check(!notification.isExpired) { "notification ${words[1]} has expired" }
        val text = words.drop(2).joinToString(" ")
        val action = notification.actions.first { it.templatePresentation.text == text }
        val context = SimpleDataContext.builder().add(Notification.KEY, notification).setParent(projectContext()).build()
        action.actionPerformed(AnActionEvent(context, Presentation(), "notification"))
      }
      "ok" -> topDialog().answer(DialogWrapper.OK_EXIT_CODE)
      "cancel" -> HeadlessUi.openDialogs.lastOrNull()?.answer(DialogWrapper.CANCEL_EXIT_CODE) ?: openPopup().cancel()
      "button" -> HeadlessUi.buttons(topDialog().contentPane).first { it.text == rest }.doClick()
      "link" -> HeadlessUi.components(topDialog().contentPane, HyperlinkLabel::class.java).first { it.text.contains(rest) }.doClick()
      "combo" -> {
        val combo = HeadlessUi.comboBoxes(topDialog().contentPane)[words[1].toInt() - 1] as JComboBox<*>
        combo.selectedIndex = (0 until combo.itemCount).first { HeadlessUi.itemText(combo, it) == words.drop(2).joinToString(" ") }
      }
      "choose" -> openPopup().choose(words[1].toInt() - 1)
      "clipboard" -> HeadlessUi.record("clipboard", (CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor) ?: "(empty)"))
      "browser" -> HeadlessUi.record("browser", BrowserUtil.openedUrls.joinToString().ifEmpty { "(nothing opened)" })
      "lobby" -> HeadlessUi.record("lobby", "sessions: " + (lobby?.let { lobby ->
        lobby.sessions.keys.joinToString { if (it in lobby.debugSessions) "$it (debug)" else it }.ifEmpty { "(none)" }
      } ?: "(another lobby)"))
      "open" -> project = ProjectManager.getInstance().openProject(Path.of(rest))
      "project" -> project = ProjectManager.getInstance().openProjects.first { it.name == rest }
      "join" -> join(words[1])
      "leave", "cutoff" -> ClientSessionsManager.getInstance().unregisterSession(ClientId(words[1]))
        ?: HeadlessUi.record("error", "no guest ${words[1]}")
      "sleep" -> Thread.sleep(words[1].toLong())
      else -> if (commandSets.none { it(this, words) }) HeadlessUi.record("error", "unknown command: ${words[0]}")
    }
  }

  /**
   * A guest asks to join, as a guest's connection would: the host is asked in the accept dialog; when it admits the
   * guest, the guest's application and project sessions start and the session listeners hear of them, in order.
   */
  fun join(name: String) {
    val clientId = ClientId(name)
    if (BackendJoinLinkManager.getInstance(project).existingJoinLink == null) return HeadlessUi.record("error", "no session to join in ${project.name}")
    if (!AcceptUserDialogService.getInstance().showAcceptUserDialog(project, name, clientId)) {
      HeadlessUi.record("guest", "$name was not let in")
      return
    }
    admit(name)
  }

  /** The sessions of a guest the host let in start, and the session listeners hear of them, in order. */
  private fun admit(name: String) {
    val clientId = ClientId(name)
    val appSession = ClientAppSessionImpl(clientId, ClientType.GUEST, name, ApplicationManager.getApplication() as ApplicationImpl)
    val listeners = ApplicationManager.getApplication().messageBus.syncPublisher(RemoteClientSessionListener.TOPIC)
    ClientSessionsManager.getInstance().registerSession(appSession)
    listeners.beforeAppSessionInitialized(appSession.lifetime, appSession)
    ProtocolExtListeners.rootExtensionsCreated(appSession.lifetime, appSession, appSession.getProtocol())
    val projectSession = ClientProjectSessionImpl(project, appSession)
    ClientSessionsManager.getInstance(project).registerSession(projectSession)
    listeners.beforeProjectSessionInitialized(projectSession.lifetime, projectSession)
    ProtocolExtListeners.solutionExtensionsCreated(projectSession.lifetime, projectSession, projectSession.protocolModel)
    listeners.projectSessionInitialized(projectSession.lifetime, projectSession)
    HeadlessUi.record("guest", "$name joined ${project.name}")
  }

  private fun projectContext() = SimpleDataContext.getProjectContext(project)

  private fun notifications(): List<Notification> = HeadlessUi.log.mapNotNull { it.subject as? Notification }.distinct()

  private fun openPopup(): ListPopupImpl<*> = HeadlessUi.log.mapNotNull { it.subject as? ListPopupImpl<*> }.last { it.isVisible }

  private fun topDialog(): DialogWrapper = HeadlessUi.openDialogs.lastOrNull() ?: error("no dialog is open")

  /** Updates the action as the IDE would, says when it is hidden or disabled, and performs it otherwise. */
  fun performAction(id: String, guest: String? = null) {
    val action = ActionManager.getInstance().getAction(id) ?: error("no action $id")
    ClientId.withClientId(guest?.let { ClientId(it) }) {
      val presentation = Presentation().apply { copyFrom(action.templatePresentation) }
      val event = AnActionEvent(projectContext(), presentation, "console")
      action.update(event)
      when {
        !presentation.isVisible -> HeadlessUi.record("action", "$id is hidden")
        !presentation.isEnabled -> HeadlessUi.record("action", "$id is disabled")
        else -> action.actionPerformed(event)
      }
    }
  }

  /** Waits until the UI thread and the background workers have been idle a moment, 15 seconds at most. */
  fun settle() {
    val deadline = System.currentTimeMillis() + 15_000
    var quietSince = System.currentTimeMillis()
    var logSize = -1
    while (System.currentTimeMillis() < deadline) {
      EventQueue.invokeAndWait {}
      val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
      if (busy || HeadlessUi.log.size != logSize) {
        logSize = HeadlessUi.log.size
        quietSince = System.currentTimeMillis()
      }
      else if (System.currentTimeMillis() - quietSince > 300) return
      Thread.sleep(20)
    }
  }

  companion object {
    const val LOBBY_URL_PROPERTY = "codeWithMe.internal.lobby.url"

    /** The commands of each area, in the files beside this one; each answers false to a command it doesn't know. */
    val commandSets: List<ConsoleHost.(List<String>) -> Boolean> = listOf(ConsoleHost::guestsCommands, ConsoleHost::portsCommands, ConsoleHost::permissionsCommands, ConsoleHost::followingCommands, ConsoleHost::callTimeCommands)
  }
}

fun main(args: Array<String>) {
  System.setProperty("java.awt.headless", "true")
  val host = ConsoleHost(Path.of(args.firstOrNull() ?: "."))
  HeadlessUi.defaultDialogExitCode = null
  HeadlessUi.record("console", "project ${host.project.name} open; lobby at ${System.getProperty(ConsoleHost.LOBBY_URL_PROPERTY)}")
  while (true) {
    val line = readlnOrNull() ?: break
    if (line.trim() == "quit") break
    host.execute(line)
  }
  host.lobby?.stop()
  kotlin.system.exitProcess(0)
}
