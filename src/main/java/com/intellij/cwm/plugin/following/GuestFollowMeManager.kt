/*
 * Mirrors the shared follow-me state into the protocol user model of one guest client session, and
 * turns signals arriving on that model into backend following operations. On construction it
 * starts views on the UI thread, bound to the service lifetime, over user properties, users and
 * follower pairs. Each view copies its entries into the model and removes them when their lifetime
 * ends. It then attaches a listener for the follow, jump, following-request and stop-following
 * signals. Outgoing requests fire inside a cookie scope, and the listener skips signals seen while
 * that cookie is marked local.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.withUiContext
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocolModel

class GuestFollowMeManager(
  override val session: ClientProjectSession
) : ClientFollowMeManager(session) {
  companion object {
    private val LOG = Logger.getInstance(GuestFollowMeManager::class.java)
  }

  init {
    serviceLifetime.launchOnUi {
      // Each user gets a fresh properties object under the same id, filled from the shared one and
      // removed when that user's lifetime ends.
      commonFollowMeManager.userProperties.view(serviceLifetime) { userLt, id, otherUserProperties ->
        val thisUserProperties = RdUserProperties().also {
          model.userProperties[id] = it
        }
        // A null telephony value clears the copy; otherwise a new copy is synchronized for the
        // nested lifetime, so that syncing stops when the value changes again.
        otherUserProperties.telephonyProperty.view(userLt) { lt, props ->
          if (props == null) {
            thisUserProperties.telephonyProperty.set(null)
          }
          else {
            val thisUserTelephonyProperties = TelephonyProperties()
            props.synchronizeWith(lt, thisUserTelephonyProperties)
            thisUserProperties.telephonyProperty.set(thisUserTelephonyProperties)
          }
        }
        // Connection changes are applied inside a UI context.
        otherUserProperties.connected.adviseSuspendPreserveClientId(userLt) {
          withUiContext {
            thisUserProperties.connected.set(it)
          }
        }
        userLt.onTermination {
          model.userProperties.remove(id)
        }
      }
      commonFollowMeManager.users.view(serviceLifetime) { personalLt, (_, user) ->
        model.users[user.userId] = user
        personalLt.onTermination {
          model.users.remove(user.userId)
        }
      }
      // A pair means who follows whom. When whom is this session, the follower's user id is added
      // to followers; when who is this session, follow points at the target. Any unknown user
      // makes the view skip that pair, after getUserOrNull logs a warning.
      commonFollowMeManager.followers.view(serviceLifetime) { followingLifetime, (who, whom) ->
        if (whom == session.clientId) {
          with(getUserOrNull(who) ?: return@view) {
            model.followers.add(this.userId)
            followingLifetime.onTermination {
              model.followers.remove(this.userId)
            }
          }
        }
        if (who == session.clientId) {
          val targetUserId = getUserOrNull(whom)?.userId ?: return@view
          model.follow.value = targetUserId
          followingLifetime.onTermination {
            // Clears only if follow still names this target. Example: following A and then B sets
            // follow to B, so when the A pair ends it leaves B in place.
            if (model.follow.value == targetUserId) {
              model.follow.value = null
            }
          }
        }
      }
      MyListener().extensionCreated(serviceLifetime, session, model)
    }
  }

  /**
   * Returns null when the shared manager has no user for the id, and logs a warning in that case.
   */
  private fun getUserOrNull(userId: ClientId): RdUserModel? = commonFollowMeManager.users[userId].also {
    if (it == null) LOG.warn("User not found. User id: $userId")
  }

  class MyListener : SolutionExtListener<UserModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: UserModel) {
      @Suppress("UNCHECKED_CAST")
      val followProperty = model.follow as RdProperty<RdUserId?>
      followProperty.change.advise(lifetime) { targetUserId ->
        if (followProperty.isLocalChange) return@advise // this change was made by other session and reflected back to current one
        with(FollowMeManager.getInstance(session.project)) {
          if (targetUserId == null) {
            unregisterFollower(session.clientId)
          }
          else {
            // Requires the target to be in model.users, the map filled by the users view in init;
            // a missing entry throws.
            val targetUser: RdUserModel = model.users[targetUserId]!!
            registerFollower(session.clientId, targetUser.clientId)
          }
        }
      }
      // The target session is looked up by the client id of the user it names; a missing user or
      // session throws.
      model.jumpTo.advise(lifetime) { toWhomUser ->
        val toWhomSession =
          ClientSessionsManager.getProjectSession(session.project, model.users[toWhomUser]!!.clientId)!!
        BackendUserOperations.jump(session, toWhomSession)
      }
      model.followingRequest.advise(lifetime) { request ->
        if (UserRequestFollowingCookie.isLocalChange) return@advise

        val targetUser: RdUserModel = model.users[request.userId]!!
        val userSession = ClientSessionsUtil.session(session.project, targetUser.clientId)
        BackendUserOperations.requestFollowing(session, userSession, request.force)
      }
      model.stopFollowingRequest.advise(lifetime) { userId ->
        if (UserRequestFollowingCookie.isLocalChange) return@advise

        val targetUser: RdUserModel = model.users[userId]!!
        val targetSession = ClientSessionsUtil.session(session.project, targetUser.clientId)
        BackendUserOperations.requestStopFollowing(session, targetSession)
      }
    }
  }

  /**
   * Looked up from the session on each access.
   */
  private val model get() = session.getProtocolModel().userModel

  override fun requestFollowing(who: ClientProjectSession, force: Boolean) {
    // Inside the cookie scope, the listener sees isLocalChange and ignores this signal when it
    // reaches the listener on this model.
    UserRequestFollowingCookie.using {
      val userId = commonFollowMeManager.getUser(who.clientId).userId
      model.followingRequest.fire(RdUserFollowingRequest(userId, force))
    }
  }

  override fun requestStopFollowing() {
    UserRequestFollowingCookie.using {
      val currentUserId = commonFollowMeManager.getUser(session.clientId).userId
      model.stopFollowingRequest.fire(currentUserId)
    }
  }

  override fun retargetFollowing(from: RdUserModel, to: RdUserModel) {
    // The retarget signal carries only the two user names.
    model.followingRetarget.fire(RdUserFollowingRetarget(from.name, to.name))
  }
}
