/*
 * Manages voice-call state on the backend of a shared session: it holds the per-project "telephony
 * enabled" flag, and mirrors call state between the local call session, each user's follow-me
 * properties and the protocol model sent to clients. The nested listener classes drive it from
 * outside. The join-link listener calls startSession and stopSession, the extension listener syncs
 * each guest's call properties and the user counter, and the remote-client listener pushes the
 * enabled flag to every connected project session. All subscriptions made in startSession hang off
 * monitoringLifetime, so ending it undoes them.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.TelephonyModel
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.codeWithMe.model.getTelephonyModel
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocolModel

class BackendTelephonyManager(project: Project) : TelephonyManager(project) {
  /**
   * Owns every subscription made by startSession; terminating it also runs terminateSession
   * through the handler registered in startSession.
   */
  private var monitoringLifetime = serviceLifetime.createNested()
  /**
   * Starts false whenever the service is unavailable; otherwise it reads the stored project
   * choice, which is true if nothing was stored.
   */
  val isTelephonyEnabled = Property(if (CodeWithMeAvailabilityService.isAvailable())
                                      PropertiesComponent.getInstance(project).getBoolean(enabledByDefaultKey, true)
                                    else false).also { value ->
    // Remember the last choice as the project default
    value.advise(project.getLifetime()) {
      // Passing true as the default lets PropertiesComponent drop the key when the value is true,
      // so only false is actually kept.
      PropertiesComponent.getInstance(project).setValue(enabledByDefaultKey, it, true)
    }
  }

  companion object {
    /**
     * The cast throws ClassCastException if the registered TelephonyManager for the project is a
     * different subclass.
     */
    fun getInstance(project: Project): BackendTelephonyManager = TelephonyManager.getInstance(project) as BackendTelephonyManager

    private const val enabledByDefaultKey = "codeWithMe.voiceChat.enabledByDefault"
  }

  internal fun startSession() {
    // A fresh nested lifetime per join-link session, so stopSession can end just this session's
    // subscriptions.
    monitoringLifetime = serviceLifetime.createNested()
    monitoringLifetime.onTermination { terminateSession() }

    if (joinCallOnStart) {
      // A call session exists only while the flag is true: each true period gets its own lifetime
      // lt, which ends when the flag turns false or monitoring stops.
      isTelephonyEnabled.whenTrue(monitoringLifetime) { lt ->
        createSession(lt)
      }
    }

    telephonySessionView.viewNotNull(monitoringLifetime) { lt, session ->
      application.invokeLater {
        val followMeManager = FollowMeManager.getInstance(project)
        val userProperties =
          checkNotNull(followMeManager.getUserProperties(RdUserId(ClientId.localId.value))) { "Can not find user for local user" }

        val telephonyProperties = TelephonyProperties()
        // A new properties object is published for the local user per call session, and the
        // session's four flags are copied into it for as long as lt lives.
        userProperties.telephonyProperty.set(telephonyProperties)
        session.conferenceJoined.flowInto(lt, telephonyProperties.isJoinedToCall)
        session.microphoneEnabled.flowInto(lt, telephonyProperties.isMicrophoneEnabled)
        session.cameraEnabled.flowInto(lt, telephonyProperties.isCameraEnabled)
        session.screenSharingEnabled.flowInto(lt, telephonyProperties.isSharingEnabled)
      }

      with(FollowMeManager.getInstance(project)) {
        // These subscriptions live on lt, so they end with the current session view.
        users.advise(lt) { event ->
          val user = event.newValueOpt ?: return@advise
          val userProperties = checkNotNull(getUserProperties(user.userId)) { "Can not find user for RdUserId=${user.userId}" }

          // Only remote users are mirrored, so the local camera and sharing flags never loop back
          // into the session.
          if (!user.isMe) {
            userProperties.telephonyProperty.advise(lt) { properties ->
              properties?.isCameraEnabled?.flowInto(lt, session.userEnabledCamera) { enabled -> Pair(enabled, user) }
              properties?.isSharingEnabled?.flowInto(lt, session.userEnabledSharing) { enabled -> Pair(enabled, user) }
            }
          }
        }
      }
    }
  }

  internal fun stopSession() {
    monitoringLifetime.terminate()
  }

  override fun getUserCount(): IOptPropertyView<Int> = FollowMeManager.getInstance(project).telephonyUsersCounter

  /**
   * Null when there is no join link data or it carries no telephony URL.
   */
  override fun getJitsiRoomUrl() = BackendJoinLinkManager.getInstance(project).joinLinkData?.telephonyUrl

  class MyLinkListener(private val project: Project) : CodeWithMeSessionListener {
    override fun sessionCreated(joinLinkData: JoinLinkData) {
      BackendTelephonyManager.getInstance(project).startSession()
    }

    override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
      BackendTelephonyManager.getInstance(project).stopSession()
    }
  }

  class MyListener : SolutionExtListener<TelephonyModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: TelephonyModel) {
      // When the service is unavailable no guest state or counter is synced for this client.
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      // A non-null guest value gets fresh properties kept in sync for that value's lifetime, and
      // null clears the user's telephony entry.
      model.guestUserTelephonyProperties.view(lifetime) { lt, properties ->
        val userProperties = FollowMeManager.getInstance(session.project).getUserProperties(session.clientId)
        if (properties != null) {
          val telephonyProperties = TelephonyProperties()
          userProperties.telephonyProperty.set(telephonyProperties)
          properties.synchronizeWith(lt, telephonyProperties)
        }
        else {
          userProperties.telephonyProperty.set(null)
        }
      }
      // Keeps the client's model counter equal to the follow-me counter until the extension
      // lifetime ends.
      FollowMeManager.getInstance(session.project).telephonyUsersCounter.advise(lifetime) {
        model.telephonyUsersCounter.set(it)
      }
      BackendTelephonyManager.getInstance(session.project).adviseOnCount()
    }
  }

  class MyRemoteClientListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      val backendTelephonyManager = BackendTelephonyManager.getInstance(session.project)

      backendTelephonyManager.isTelephonyEnabled.advise(lifetime) {
        // Every change of the enabled flag is pushed to this client's telephony model while the
        // project session lives.
        getProtocolModel(session).getTelephonyModel().telephonyEnabled.set(it)
      }
    }
  }
}
