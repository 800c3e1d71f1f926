/*
 * Keeps a shared count of users currently joined to a call and handles follow requests for the
 * local client. On construction it watches every user's telephony property on the UI thread.
 * Retargeting and follow requests become notifications, and stopping unregisters through the
 * project-level FollowMeManager.
 */
package com.intellij.cwm.plugin.following

import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.whenTrue

internal class LocalFollowMeManager(session: ClientProjectSession) : ClientFollowMeManager(session) {
  init {
    serviceLifetime.launchOnUi {
      commonFollowMeManager.userProperties.view(serviceLifetime) { userPropLifetime, (_, props) ->
        props.telephonyProperty.view(userPropLifetime) { telLifetime, telProp ->
          // count users joined to the call while they stay joined
          telProp?.isJoinedToCall?.whenTrue(telLifetime) {
            // valueOrNull!! needs the counter to be set before any user joins. The termination
            // handler undoes this increment once that user's joined flag, property or entry goes
            // away.
            commonFollowMeManager.telephonyUsersCounter.set(commonFollowMeManager.telephonyUsersCounter.valueOrNull!! + 1)
            it.onTermination {
              commonFollowMeManager.telephonyUsersCounter.set(commonFollowMeManager.telephonyUsersCounter.valueOrNull!! - 1)
            }
          }
        }
      }
    }
  }

  override fun retargetFollowing(from: RdUserModel, to: RdUserModel) {
    UserNotifications.showFollowingRetargetNotification(session.project, from.name, to.name)
  }

  override fun requestFollowing(who: ClientProjectSession, force: Boolean) {
    // This session is registered as a follower of who only when the notification runs this
    // callback; force is passed through to the prompt.
    UserNotifications.askForFollowOtherUser(session.project, commonFollowMeManager.getUser(who.clientId), force) {
      commonFollowMeManager.registerFollower(session.clientId, who.clientId)
    }
  }

  override fun requestStopFollowing() {
    FollowMeManager.getInstance(session.project).unregisterFollower(session.clientId)
  }
}
