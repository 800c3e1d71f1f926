/*
 * createJoinLink starts one request at a time. The request waits for the lobby configuration,
 * POSTs with retries on the IO dispatcher, and loops only through the session-limit dialog; on
 * success it goes to startSession on the EDT. startSession stores the one current session in live,
 * copies the link, starts the free-time countdown and publishes sessionCreated. The session ends
 * in one of three ways: its time runs out or the lobby reports it gone, terminateExistingJoinLink
 * is called, or the project closes. Each of them goes through sessionOver, which clears the
 * status, publishes sessionEnded and sends at most one DELETE per session.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Gets sessions from the lobby server: `POST {lobby}/sessions` with `debug=true|false` answers 200 with `key=value`
 * lines (sessionId, joinLink, telephonyUrl, freeTimeMs, guestLimit) or 409 `session limit`; `DELETE
 * {lobby}/sessions/{sessionId}` ends a session there; `GET` on it answers 200 while it lives, 410 with why the lobby
 * ended it early (`ended`, `licence expired`). Every session is a free one: it ends when its free time is up.
 */
internal class BackendJoinLinkManagerImpl(private val project: Project, private val coroutineScope: CoroutineScope) : BackendJoinLinkManager {
  companion object {
    private val LOG = logger<BackendJoinLinkManagerImpl>()

    private const val RETRY_BASE_SECONDS = 1.5
    private const val RETRY_TRIES = 3
    /**
     * Used as both the connect timeout and the read timeout of every lobby request.
     */
    private const val HTTP_TIMEOUT_MS = 10_000
    /**
     * How long lobbyUrl waits for the configuration to leave Loading before treating sessions as
     * unavailable.
     */
    private const val CONFIGURATION_WAIT_MS = 30_000L
    private const val LOBBY_UNREACHABLE_DISPLAY_ID = "cwm.host.session.lobby_unreachable"
    /**
     * The 410 body that picks the licence-expired dialog instead of the session-ended dialog.
     */
    private const val LICENCE_EXPIRED = "licence expired"
  }

  /**
   * ended becomes true once the lobby needs no DELETE: either it answered 410, or endAtLobby has
   * claimed the DELETE.
   */
  private class LiveSession(val data: JoinLinkData, val definition: LifetimeDefinition, val lobbyUrl: String) {
    val ended = AtomicBoolean(false)
  }

  private sealed class LobbyAnswer {
    class Created(val sessionId: String, val joinLink: URI, val telephonyUrl: String?, val freeTimeMs: Long, val guestLimit: Int) : LobbyAnswer()
    data object SessionLimit : LobbyAnswer()
  }

  /**
   * Callbacks compare this by identity with their own session to tell whether that session is
   * still the current one.
   */
  @Volatile
  private var live: LiveSession? = null

  /**
   * Set before the coroutine starts and cleared in its finally whatever the outcome, so a second
   * call during a request is only logged.
   */
  private val requestInProgress = AtomicBoolean(false)

  override val existingJoinLink: URI?
    get() = live?.data?.joinLink

  override val joinLinkData: JoinLinkData?
    get() = live?.data

  override val currentSessionId: String?
    get() = live?.data?.sessionId

  @RequiresEdt
  override fun createJoinLink(debug: Boolean, onSuccess: () -> Unit) {
    // With a live session no new lobby request is made: its link is copied again and success is
    // reported.
    if (live != null) {
      CopyJoinLinkAction.copyLink(project)
      onSuccess()
      return
    }
    if (!requestInProgress.compareAndSet(false, true)) {
      LOG.info("A session is already being requested for ${project.name}")
      return
    }
    coroutineScope.launch {
      try {
        requestSession(debug, onSuccess)
      }
      finally {
        requestInProgress.set(false)
      }
    }
  }

  private suspend fun requestSession(debug: Boolean, onSuccess: () -> Unit) {
    val lobbyUrl = lobbyUrl()
    if (lobbyUrl == null) {
      withContext(Dispatchers.EDT) {
        notifyFailure(CodeWithMeBackendBundle.message("lobby.disabled.content"))
      }
      return
    }
    // Only a SessionLimit answer followed by a RETRY choice goes round again; every other path
    // returns.
    while (true) {
      var answer: LobbyAnswer? = null
      withContext(Dispatchers.IO) {
        // answer is assigned only when postSession returns, so if no try returns it stays null and
        // is reported as an unreachable lobby.
        withExponentialRetry(RETRY_BASE_SECONDS, RETRY_TRIES, "Failed to get a session from the lobby at $lobbyUrl") {
          answer = postSession(lobbyUrl, debug)
        }
      }
      when (val result = answer) {
        null -> {
          withContext(Dispatchers.EDT) {
            notifyFailure(CodeWithMeBackendBundle.message("lobby.unreachable.content", lobbyUrl))
          }
          return
        }
        is LobbyAnswer.SessionLimit -> {
          val choice = withContext(Dispatchers.EDT) { CWMHostNotifications.showSessionsLimitDialog(project) }
          if (choice != CWMHostNotifications.SessionsLimitDialogResult.RETRY) return
        }
        is LobbyAnswer.Created -> {
          withContext(Dispatchers.EDT) { startSession(result, lobbyUrl, onSuccess) }
          return
        }
      }
    }
  }

  /** The lobby of the current configuration, or null when sessions are turned off. */
  private suspend fun lobbyUrl(): String? {
    // first takes the first configuration that is not Loading; after 30 s the timeout yields null,
    // which ends up in the warning branch below.
    val configuration = withTimeoutOrNull(CONFIGURATION_WAIT_MS) {
      service<CodeWithMeSystemSettings>().currentConfig.first { it != LobbyServerConfiguration.Loading }
    }
    // Trailing slashes are trimmed so that appending "/sessions" never gives a double slash.
    return when (configuration) {
      is LobbyServerConfiguration.Public -> configuration.url.serverURL.toString().trimEnd('/')
      is LobbyServerConfiguration.Enterprise -> configuration.endpoint.toString().trimEnd('/')
      LobbyServerConfiguration.Disabled, LobbyServerConfiguration.Loading, null -> {
        LOG.warn("No lobby to ask for a session: $configuration")
        null
      }
    }
  }

  private fun openConnection(url: String, method: String): HttpURLConnection =
    (URI(url).toURL().openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = HTTP_TIMEOUT_MS
      readTimeout = HTTP_TIMEOUT_MS
    }

  /**
   * An empty string when the connection has no error stream.
   */
  private fun HttpURLConnection.errorText(): String = errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()

  private fun postSession(lobbyUrl: String, debug: Boolean): LobbyAnswer {
    val connection = openConnection("$lobbyUrl/sessions", "POST")
    try {
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
      // The body is the single line "debug=true" or "debug=false".
      connection.outputStream.use { it.write("debug=$debug".toByteArray(Charsets.UTF_8)) }
      return when (val code = connection.responseCode) {
        HttpURLConnection.HTTP_OK -> parseCreated(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        HttpURLConnection.HTTP_CONFLICT -> {
          val body = connection.errorText().trim()
          // A 409 with any other body is an error, not a session limit.
          if (body == "session limit") LobbyAnswer.SessionLimit else throw IOException("Lobby answered 409: $body")
        }
        else -> throw IOException("Lobby answered $code: ${connection.errorText().trim()}")
      }
    }
    finally {
      // Runs on every outcome, including the thrown IOExceptions.
      connection.disconnect()
    }
  }

  private fun parseCreated(body: String): LobbyAnswer.Created {
    // Only lines with '=' count; the key is before the first '=' and the value after it, both
    // trimmed, so "joinLink=a=b" gives joinLink → "a=b". If a key repeats, associate keeps the
    // last value.
    val values = body.lines()
      .filter { it.contains('=') }
      .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    // A missing or empty value fails with an IOException naming the key.
    fun required(key: String): String = values[key]?.takeIf { it.isNotEmpty() } ?: throw IOException("Lobby answer has no $key: $body")
    // NumberFormatException from toLong or toInt is an IllegalArgumentException and is caught
    // here; a bad link fails with a URISyntaxException. Both become IOExceptions, like network
    // failures. An empty telephonyUrl becomes null.
    return try {
      LobbyAnswer.Created(
        sessionId = required("sessionId"),
        joinLink = URI(required("joinLink")),
        telephonyUrl = values["telephonyUrl"]?.takeIf { it.isNotEmpty() },
        freeTimeMs = required("freeTimeMs").toLong(),
        guestLimit = required("guestLimit").toInt(),
      )
    }
    catch (e: IllegalArgumentException) {
      throw IOException("Lobby answer can not be read: $body", e)
    }
    catch (e: java.net.URISyntaxException) {
      throw IOException("Lobby answer has a bad join link: $body", e)
    }
  }

  private fun notifyFailure(content: String) {
    CWMHostNotifications.createNotification(LOBBY_UNREACHABLE_DISPLAY_ID,
                                            CodeWithMeBackendBundle.message("lobby.failure.title"),
                                            content,
                                            NotificationType.ERROR).notify(project)
  }

  private fun startSession(answer: LobbyAnswer.Created, lobbyUrl: String, onSuccess: () -> Unit) {
    // Nested in the project lifetime, so closing the project terminates the session's lifetime,
    // which JoinLinkData also carries.
    val definition = project.lifetime.createNested()
    val data = JoinLinkData(definition.lifetime, answer.sessionId, answer.joinLink, answer.telephonyUrl, answer.freeTimeMs, answer.guestLimit)
    val session = LiveSession(data, definition, lobbyUrl)
    live = session
    LOG.info("Session ${data.sessionId} started: $data")
    // Closing the project ends its session too.
    definition.onTermination {
      // terminateExistingJoinLink clears live before it terminates the lifetime, so this branch is
      // skipped there; it runs only when the project's lifetime ends the session.
      if (live === session) {
        live = null
        sessionOver(session, SessionEndedReason.ProjectClosed)
      }
    }

    // The link is copied, the countdown started and listeners told before the caller's onSuccess
    // runs.
    CopyJoinLinkAction.copyLink(project)
    startFreeTimeCountdown(session)
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionCreated(data)
    onSuccess()
  }

  /** Why the lobby ended the session early, or null while it lives there (or can't be asked). */
  private fun endedAtLobby(session: LiveSession): String? = try {
    val connection = openConnection("${session.lobbyUrl}/sessions/${session.data.sessionId}", "GET")
    try {
      // Only a 410 means the session ended; its trimmed body is the reason. An empty 410 body
      // gives "", which still counts as ended. Any other code means the session still lives.
      if (connection.responseCode == HttpURLConnection.HTTP_GONE) connection.errorText().trim() else null
    }
    finally {
      connection.disconnect()
    }
  }
  catch (e: IOException) {
    // A failed request counts as "still alive", so the countdown just goes on.
    LOG.warn("Failed to ask the lobby about session ${session.data.sessionId}", e)
    null
  }

  /**
   * The remaining time is published at the start and then at every whole minute, down to zero; then the session ends.
   * At each minute before the last the lobby is asked whether it ended the session early or the licence is gone.
   */
  private fun startFreeTimeCountdown(session: LiveSession) {
    val status = CwmConnectionStatusService.getInstance()
    // The deadline is fixed once from the wall clock; each round measures the time left against
    // it.
    val deadline = System.currentTimeMillis() + session.data.freeTimeMs
    status.sessionStatus.set(CWMSessionStatus.FREE_SESSION)
    status.freeSessionRemainingTimeMs.set(session.data.freeTimeMs)
    val minute = TimeUnit.MINUTES.toMillis(1)
    val job = coroutineScope.launch(Dispatchers.EDT) {
      while (true) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break
        // nextMark is the largest whole minute strictly below remaining: 150 000 ms gives 120 000
        // and a 30 000 ms wait, 120 000 gives 60 000 and a 60 000 ms wait, and 500 gives 0 and a
        // 500 ms wait.
        val nextMark = (remaining - 1) / minute * minute
        delay(remaining - nextMark)
        // The session was ended or replaced during the wait, so the countdown stops without doing
        // anything.
        if (live !== session) return@launch
        // The lobby is not asked at the zero mark; that case goes on to the time's-up path after
        // the loop.
        val endedEarly = if (nextMark > 0) withContext(Dispatchers.IO) { endedAtLobby(session) } else null
        if (endedEarly != null && live === session) {
          // ended is set first so that endAtLobby sends no DELETE for a session the lobby already
          // ended.
          session.ended.set(true)
          terminateExistingJoinLink(CodeWithMeSessionTerminationReasonsData(SessionEndedReason.ConnectionLost, endedEarly))
          if (endedEarly == LICENCE_EXPIRED) CWMHostNotifications.showLicenseExpiredDialog(project)
          else CWMHostNotifications.showSessionEndedDialog(project)
          return@launch
        }
        // The published time steps down one minute per round, e.g. 150 000, then 120 000, 60 000
        // and 0.
        status.freeSessionRemainingTimeMs.set(nextMark)
      }
      // The loop ends only when the time has run out; the session must still be current for it to
      // be ended here.
      if (live === session) {
        LOG.info("The free time of session ${session.data.sessionId} is up")
        terminateExistingJoinLink(CodeWithMeSessionTerminationReasonsData(SessionEndedReason.FreeTimeIsUp, null))
        CWMHostNotifications.showTimeIsUpDialog(project)
      }
    }
    // Terminating the session's lifetime cancels the countdown, whichever way the session ends.
    session.definition.onTermination { job.cancel() }
  }

  /** Clears the session's status, tells the listeners (while the project is open) and ends it at the lobby. */
  private fun sessionOver(session: LiveSession, reason: SessionEndedReason) {
    val status = CwmConnectionStatusService.getInstance()
    status.sessionStatus.set(null)
    status.freeSessionRemainingTimeMs.set(null)
    // A disposed project gets no sessionEnded message, but the lobby is still told.
    if (!project.isDisposed) {
      project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionEnded(reason, session.data)
    }
    endAtLobby(session)
  }

  override fun terminateExistingJoinLink(reasonData: CodeWithMeSessionTerminationReasonsData) {
    // live is cleared first, so the termination callback and the countdown see that the session is
    // no longer current.
    val session = live
    live = null
    // Guests are disconnected even when no session is live.
    disconnectGuests(reasonData)
    if (session == null) return
    LOG.info("Session ${session.data.sessionId} ends: ${reasonData.reason}${reasonData.message?.let { " ($it)" } ?: ""}")
    // Terminating cancels the countdown job; the project-close callback skips because live was
    // already cleared.
    session.definition.terminate()
    sessionOver(session, reasonData.reason)
  }

  private fun disconnectGuests(reasonData: CodeWithMeSessionTerminationReasonsData) {
    val guests = project.sessions(ClientKind.GUEST)
    if (guests.isEmpty()) return
    val sessionManager = CwmSessionManager.getInstance(project)
    val reason = GuestTerminationReasonsData(GuestTerminationReason.SESSION_ENDED_BY_HOST, reasonData.message)
    guests.forEach { sessionManager.disconnectClient(it, reason) }
  }

  /** Tells the lobby the session is over; runs on its own thread so it also completes while the project closes. */
  private fun endAtLobby(session: LiveSession) {
    // The compare-and-set lets each session send at most one DELETE, and none after the countdown
    // has seen a 410.
    if (!session.ended.compareAndSet(false, true)) return
    // A daemon thread, so it does not keep the JVM running; failures are only logged.
    thread(isDaemon = true, name = "End lobby session ${session.data.sessionId}") {
      try {
        val connection = openConnection("${session.lobbyUrl}/sessions/${session.data.sessionId}", "DELETE")
        try {
          val code = connection.responseCode
          // Any answer other than 200 is only logged; the session has already been removed
          // locally.
          if (code != HttpURLConnection.HTTP_OK) {
            LOG.warn("Lobby answered $code when ending session ${session.data.sessionId}: ${connection.errorText().trim()}")
          }
        }
        finally {
          connection.disconnect()
        }
      }
      catch (e: IOException) {
        LOG.warn("Failed to end session ${session.data.sessionId} at the lobby", e)
      }
    }
  }
}
