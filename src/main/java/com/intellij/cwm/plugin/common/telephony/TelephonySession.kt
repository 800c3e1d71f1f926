package com.intellij.cwm.plugin.common.telephony

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IViewableSet
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableSet

/**
 * The local user's part of a voice call in one room: whether the local user is in the conference and what the local
 * user shares, and which other users show their camera or screen. The state lives while [lifetime] lasts.
 */
class TelephonySession(val roomUrl: String, val lifetime: Lifetime) {
  /**
   * All flags start false. The manager turns joining and the microphone on after it creates the
   * session.
   */
  val conferenceJoined: IProperty<Boolean> = Property(false)
  val microphoneEnabled: IProperty<Boolean> = Property(false)
  val cameraEnabled: IProperty<Boolean> = Property(false)
  val screenSharingEnabled: IProperty<Boolean> = Property(false)

  /** Another user turned the camera on (true) or off (false). */
  val userEnabledCamera: ISignal<Pair<Boolean, RdUserModel>> = Signal()

  /** Another user started (true) or stopped (false) sharing the screen. */
  val userEnabledSharing: ISignal<Pair<Boolean, RdUserModel>> = Signal()

  /**
   * These are sets, so a repeated enable signal for one user adds that user only once.
   */
  private val myUsersWithCamera = ViewableSet<RdUserModel>()
  private val myUsersSharing = ViewableSet<RdUserModel>()

  val usersWithCamera: IViewableSet<RdUserModel> get() = myUsersWithCamera
  val usersSharing: IViewableSet<RdUserModel> get() = myUsersSharing

  init {
    // The signals are advised only for [lifetime]. Events after it ends change nothing.
    userEnabledCamera.advise(lifetime) { (enabled, user) -> if (enabled) myUsersWithCamera.add(user) else myUsersWithCamera.remove(user) }
    userEnabledSharing.advise(lifetime) { (enabled, user) -> if (enabled) myUsersSharing.add(user) else myUsersSharing.remove(user) }
    // When the lifetime ends, all state returns to its starting values, so views see everything
    // switched off and no users listed.
    lifetime.onTermination {
      conferenceJoined.set(false)
      microphoneEnabled.set(false)
      cameraEnabled.set(false)
      screenSharingEnabled.set(false)
      myUsersWithCamera.clear()
      myUsersSharing.clear()
    }
  }

  override fun toString(): String = "TelephonySession(room=$roomUrl, joined=${conferenceJoined.value})"
}
