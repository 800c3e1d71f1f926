// Stand-in for the collaboration protocol models shared by a guest's IDE and the host (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet

enum class CWMSessionStatus { FREE_SESSION, LICENSED_SESSION }

enum class GuestTerminationReason { KICKED_BY_HOST, SESSION_ENDED_BY_HOST }

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class TelephonyProperties {
  val isJoinedToCall: IProperty<Boolean> = Property(false)
  val isMicrophoneEnabled: IProperty<Boolean> = Property(false)
  val isCameraEnabled: IProperty<Boolean> = Property(false)
  val isSharingEnabled: IProperty<Boolean> = Property(false)

  private val all get() = listOf(isJoinedToCall, isMicrophoneEnabled, isCameraEnabled, isSharingEnabled)

  fun synchronizeWith(lifetime: Lifetime, other: TelephonyProperties) {
    all.zip(other.all).forEach { (mine, theirs) ->
      theirs.set(mine.value)
      mine.advise(lifetime) { if (theirs.value != it) theirs.set(it) }
      theirs.advise(lifetime) { if (mine.value != it) mine.set(it) }
    }
  }
}

class RdUserProperties {
  val connected: IProperty<Boolean> = Property(false)
  val telephonyProperty: IProperty<TelephonyProperties?> = Property(null)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUserName: String, val toUserName: String)

class UserModel {
  val users: IMutableViewableMap<RdUserId, RdUserModel> = ViewableMap()
  val userProperties: IMutableViewableMap<RdUserId, RdUserProperties> = ViewableMap()
  val followers: ViewableSet<RdUserId> = ViewableSet()
  val follow: IProperty<RdUserId?> = RdProperty<RdUserId?>(null)
  val jumpTo: ISignal<RdUserId> = Signal()
  val followingRequest: ISignal<RdUserFollowingRequest> = Signal()
  val stopFollowingRequest: ISignal<RdUserId> = Signal()
  val followingRetarget: ISignal<RdUserFollowingRetarget> = Signal()
}

val SolutionModel.userModel: UserModel
  get() = ProtocolExtensions.getOrCreate(this, UserModel::class.java)

abstract class RdFocusLocation

data class RdToolWindowFocusLocation(
  val toolWindowId: String,
  val contentTabName: String?,
  val path: List<String>,
) : RdFocusLocation()

class UserFocusModel {
  val currentFocus: IProperty<RdFocusLocation?> = Property(null)
}

val SolutionModel.userFocusModel: UserFocusModel
  get() = ProtocolExtensions.getOrCreate(this, UserFocusModel::class.java)

@JvmName("userFocusModelOf")
fun SolutionModel.getUserFocusModel(): UserFocusModel = userFocusModel

class TelephonyModel {
  val telephonyEnabled: IProperty<Boolean> = Property(false)
  val guestUserTelephonyProperties: IProperty<TelephonyProperties?> = Property(null)
  val telephonyUsersCounter: IOptProperty<Int> = OptProperty()
}

fun SolutionModel.getTelephonyModel(): TelephonyModel = ProtocolExtensions.getOrCreate(this, TelephonyModel::class.java)

enum class PermissionsLevelModel { EDIT_FILES, FULL_ACCESS }

data class NotPermittedNotification(val projectId: RdProjectId, val text: String?, val requiredLevel: PermissionsLevelModel)

class UserPermissionModel {
  val notifyNotPermitted: ISignal<NotPermittedNotification> = Signal()
  val requestPermissionsChange: RdCall<PermissionsLevelModel, Unit> = RdCall()
}

val IProtocol.userPermissionModel: UserPermissionModel
  get() = ProtocolExtensions.getOrCreate(this, UserPermissionModel::class.java)

@JvmName("userPermissionModelOf")
fun IProtocol.getUserPermissionModel(): UserPermissionModel = userPermissionModel

data class RemoteCaretData(
  val user: RdUserModel,
  val hasSelection: Boolean,
  val guide: RdUserModel?,
  val isSetManually: Boolean,
  val virtualDelta: Int,
  val leansForward: Boolean,
)

class CodeWithMeSolutionExtModel

val SolutionModel.codeWithMeSolutionExtModel: CodeWithMeSolutionExtModel
  get() = ProtocolExtensions.getOrCreate(this, CodeWithMeSolutionExtModel::class.java)
