// Stand-in for the collaboration protocol models shared by a guest's IDE and the host (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.permissions.PermissionModel

enum class CWMSessionStatus { FREE_SESSION, LICENSED_SESSION }

enum class GuestTerminationReason { KICKED_BY_HOST, SESSION_ENDED_BY_HOST }

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class TelephonyProperties {
  val isJoinedToCall = Property(false)
  val isMicrophoneEnabled = Property(false)
  val isCameraEnabled = Property(false)
  val isSharingEnabled = Property(false)

  private val all get() = listOf(isJoinedToCall, isMicrophoneEnabled, isCameraEnabled, isSharingEnabled)

  fun synchronizeWith(lifetime: Lifetime, other: TelephonyProperties) = all.zip(other.all).forEach { (mine, theirs) ->
    mine.flowInto(lifetime, theirs)
    theirs.flowInto(lifetime, mine)
  }
}

class RdUserProperties {
  val connected = Property(false)
  val telephonyProperty = Property<TelephonyProperties?>(null)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUserName: String, val toUserName: String)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  val followers = ViewableSet<RdUserId>()
  val follow = RdProperty<RdUserId?>(null)
  val jumpTo = Signal<RdUserId>()
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
}

val SolutionModel.userModel: UserModel get() = ProtocolExtensions.getOrCreate(this)

abstract class RdFocusLocation

data class RdToolWindowFocusLocation(val toolWindowId: String, val contentTabName: String?, val path: List<String>) : RdFocusLocation()

class UserFocusModel {
  val currentFocus = Property<RdFocusLocation?>(null)
}

val SolutionModel.userFocusModel: UserFocusModel get() = ProtocolExtensions.getOrCreate(this)

class TelephonyModel {
  val telephonyEnabled = Property(false)
  val guestUserTelephonyProperties = Property<TelephonyProperties?>(null)
  val telephonyUsersCounter = OptProperty<Int>()
}

fun SolutionModel.getTelephonyModel(): TelephonyModel = ProtocolExtensions.getOrCreate(this)

enum class PermissionsLevelModel { EDIT_FILES, FULL_ACCESS }

data class NotPermittedNotification(val projectId: RdProjectId, val text: String?, val requiredLevel: PermissionsLevelModel)

class UserPermissionModel {
  val notifyNotPermitted = Signal<NotPermittedNotification>()
  val requestPermissionsChange = RdCall<PermissionsLevelModel, Unit>()
  val clientPermissions = Property<PermissionModel?>(null)
}

val IProtocol.userPermissionModel: UserPermissionModel get() = ProtocolExtensions.getOrCreate(this)

@JvmName("userPermissionModelOf")
fun IProtocol.getUserPermissionModel(): UserPermissionModel = userPermissionModel

data class RemoteCaretData(
  val user: RdUserModel, val hasSelection: Boolean, val guide: RdUserModel?,
  val isSetManually: Boolean, val virtualDelta: Int, val leansForward: Boolean,
)

class CodeWithMeSolutionExtModel

val SolutionModel.codeWithMeSolutionExtModel: CodeWithMeSolutionExtModel get() = ProtocolExtensions.getOrCreate(this)
