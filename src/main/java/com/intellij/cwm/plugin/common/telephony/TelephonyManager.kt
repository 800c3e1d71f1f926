package com.intellij.cwm.plugin.common.telephony

import com.intellij.cwm.plugin.common.BaseCwmNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.join.CwmFeatureRegistryUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * The voice call of a project's session. The call itself is kept as state: a [TelephonySession] for the room the
 * session's call runs in, present while the local user takes part.
 */
abstract class TelephonyManager(val project: Project) : LifetimedService() {
  companion object {
    private val LOG = logger<TelephonyManager>()

    private const val JOIN_ON_START_KEY = "codeWithMe.voiceChat.joinCallOnStart"
    private const val CALL_STARTED_DISPLAY_ID = "cwm.telephony.call.started"

    fun getInstance(project: Project): TelephonyManager = project.service()
  }

  private object Notifications : BaseCwmNotifications("CwmTelephony")

  /**
   * Holds a session only while that session's lifetime lives. It is cleared when that lifetime
   * ends.
   */
  private val mySessionView: IProperty<TelephonySession?> = Property(null)
  private var sessionLifetime: LifetimeDefinition? = null
  /**
   * Set on the first adviseOnCount, so the count is subscribed only once per service.
   */
  private var countAdvised = false

  /** The call the local user is in, or null. */
  val telephonySessionView: IPropertyView<TelephonySession?>
    get() = mySessionView

  /**
   * Whether the local user joins the call as soon as a session starts: only where the voice call is enabled locally
   * (registry and OS-level setting), then as remembered per project.
   */
  var joinCallOnStart: Boolean
    get() = CwmFeatureRegistryUtil.telephonyEnabledLocally && PropertiesComponent.getInstance(project).getBoolean(JOIN_ON_START_KEY, true)
    set(value) = PropertiesComponent.getInstance(project).setValue(JOIN_ON_START_KEY, value, true)

  /** How many users are in the call. */
  abstract fun getUserCount(): IOptPropertyView<Int>

  /** The room of the session's call, or null when the session has none. */
  abstract fun getJitsiRoomUrl(): String?

  /**
   * Joins the call of the current session for as long as [lifetime] lasts. Without a room nothing happens; a call
   * the local user is already in is left first.
   */
  fun createSession(lifetime: Lifetime) {
    val roomUrl = getJitsiRoomUrl()
    // This is checked before terminateSession, so without a room a running call is kept.
    if (roomUrl == null) {
      LOG.warn("No call room for the session of ${project.name}")
      return
    }
    // A dead lifetime also leaves the running call as it is.
    if (!lifetime.isAlive) return
    // Only one call runs at a time. The previous call's lifetime ends before the new one is made.
    terminateSession()
    // The lifetime is nested, so the call ends when [lifetime] ends or when terminateSession runs.
    val definition = lifetime.createNested()
    sessionLifetime = definition
    // Registered before the session's own reset, so the reset (run first) still reaches the user properties.
    definition.onTermination {
      // The identity check stops an older call's termination from clearing a newer session.
      if (mySessionView.value?.lifetime === definition) mySessionView.set(null)
    }
    val session = TelephonySession(roomUrl, definition)
    mySessionView.set(session)
    // These are set after the session is published, so listeners of the view see the join and the
    // microphone go on.
    session.conferenceJoined.set(true)
    session.microphoneEnabled.set(true)
  }

  /** Leaves the call the local user is in, if any. */
  fun terminateSession() {
    val definition = sessionLifetime ?: return
    // Cleared before terminate, so a terminateSession reached from a termination handler returns
    // at once.
    sessionLifetime = null
    definition.terminate()
  }

  /**
   * Watches how many users are in the call: when others talk and the local user is not with them, the local user is
   * told and may join. Later calls do nothing.
   */
  fun adviseOnCount() {
    if (countAdvised) return
    countAdvised = true
    var notification: Notification? = null
    // The count is watched for the service's lifetime, with at most one open notice at a time.
    getUserCount().advise(serviceLifetime) { count ->
      val inCall = mySessionView.value != null
      // For example, a count of 2 while outside the call with a room present shows a notice. Any
      // other case expires the notice.
      if (count > 0 && !inCall && getJitsiRoomUrl() != null) {
        val shown = notification
        // A notice that has expired, such as one the user closed, is replaced by a new one on the
        // next qualifying count.
        if (shown == null || shown.isExpired) {
          // The notice shows the count from when it was made. Later changes don't update its text.
          notification = createCallStartedNotification(count).also { it.notify(project) }
        }
      }
      else {
        notification?.expire()
        notification = null
      }
    }
  }

  private fun createCallStartedNotification(count: Int): Notification {
    val notification = Notifications.createNotification(CALL_STARTED_DISPLAY_ID,
                                                        CodeWithMeCommonBundle.message("notification.call.started.title"),
                                                        CodeWithMeCommonBundle.message("notification.call.started.content", count))
    notification.addAction(object : NotificationAction(CodeWithMeCommonBundle.message("notification.call.started.join")) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        notification.expire()
        // The call is joined for the service's lifetime, so it lasts until it is left or the
        // service ends.
        createSession(serviceLifetime)
      }
    })
    return notification
  }
}
