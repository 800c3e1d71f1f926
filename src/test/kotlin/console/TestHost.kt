package console

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.platform.split.connection.SessionEndedReason
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files

/** One console host for the whole test run, started as `main` starts it, on a temporary project folder. */
object TestHost {
  /**
   * Lazy, so the headless flag and config folder are set before the host is built, once for the
   * whole run.
   */
  val host: ConsoleHost by lazy {
    System.setProperty("java.awt.headless", "true")
    System.setProperty("host.config.path", Files.createTempDirectory("host-config").toString())
    ConsoleHost(Files.createTempDirectory("project"))
  }

  val lobby: LobbyServer get() = host.lobby!!

  /** Runs console commands and returns what they added to the UI log, as "[tag] text" lines. */
  fun run(vararg lines: String): List<String> {
    val before = HeadlessUi.log.size
    lines.forEach(host::execute)
    return HeadlessUi.log.drop(before).map { "[${it.tag}] ${it.text}" }
  }

  val clipboard: String? get() = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)

  /** Records what CodeWithMeSessionListener.TOPIC publishes in the current project. */
  class SessionEvents : CodeWithMeSessionListener {
    val created = mutableListOf<JoinLinkData>()
    val ended = mutableListOf<SessionEndedReason>()

    init {
      // Nothing here disconnects this connection, so it lasts as long as the project's message
      // bus.
      host.project.messageBus.connect().subscribe(CodeWithMeSessionListener.TOPIC, this)
    }

    override fun sessionCreated(joinLinkData: JoinLinkData) {
      created += joinLinkData
    }

    override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
      // Only the reason is kept; the link data is ignored.
      ended += reason
    }
  }
}
