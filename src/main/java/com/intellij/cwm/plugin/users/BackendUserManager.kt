/*
 * Mirrors the users and follow relations kept by FollowMeManager into this UserManager's own
 * properties, shows host notifications when clients join or leave, and forwards jump and follow
 * requests to BackendUserOperations. On creation, a coroutine on the EDT subscribes to
 * FollowMeManager's connectable users and followers maps, scoped to serviceLifetime, so each
 * entry's subscriptions end with that entry's lifetime. The nested Listener registers each project
 * session's client as a user in FollowMeManager before the session starts, when the availability
 * service allows it. It also pipes the app session's connection flag into that user's connected
 * property, which the init block then observes.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withExplicitClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.icons.AllIcons
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.session
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.SessionEndedReason
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackendUserManager(project: Project, coroutineScope: CoroutineScope) : UserManager(project) {
  companion object {
    private val logger = thisLogger()

    /**
     * The cast throws ClassCastException if the project's UserManager service is any other
     * implementation.
     */
    fun getInstance(project: Project): BackendUserManager = project.service<UserManager>() as BackendUserManager
  }

  /**
   * Sets sessionEnabledProperty to true when a join-link session is created and false when one
   * ends; sessions are not counted, so any end sets it to false.
   */
  class BackendUserManagerJoinLinkListener(private val project: Project) : CodeWithMeSessionListener {
    override fun sessionCreated(joinLinkData: JoinLinkData) {
      BackendUserManager.getInstance(project).sessionEnabledProperty.set(true)
    }

    override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
      BackendUserManager.getInstance(project).sessionEnabledProperty.set(false)
    }
  }

  init {
    coroutineScope.launch(Dispatchers.EDT) {
      val connectableUsers = FollowMeManager.getInstance(project).connectableUsers
      // view runs the lambda for each entry present now or added later, with a userLifetime that
      // ends when the entry is removed or serviceLifetime ends.
      connectableUsers.view(serviceLifetime) { userLifetime, clientId, connectableUser ->
        val user = connectableUser.user
        val isConnectedProperty = connectableUser.connected
        // keep the matching entry of this manager's own user list in sync with the connection state
        this@BackendUserManager.connectableUsers.advise(userLifetime) {
          // Events without a new value, such as removals, are skipped, so only entries added to
          // this manager's list are matched.
          val backendConnectableUser = it.newValueOpt?:return@advise
          if (backendConnectableUser.user == user) {
            // flowInto copies the current and future connected values into the matching entry
            // until userLifetime ends.
            isConnectedProperty.flowInto(userLifetime, backendConnectableUser.connected)
          }
        }


        // The user stays registered only for userLifetime, so removing the entry from
        // FollowMeManager also unregisters it here.
        registerUser(userLifetime, user)
        // rd properties deliver their current value on advise, so a user who is already connected
        // when this runs also produces a joined notification.
        connectableUser.connected.advise(userLifetime) {
          if (logger.isDebugEnabled) {
            logger.debug("Connected state for user (name: ${connectableUser.user.name}) has been changed to: $it")
          }
          // no join/leave notifications for the owner's own session
          if (project.session(clientId).isOwner) return@advise

          if (it) {
            showClientJoinedNotification(user)
          }
          else {
            showClientLeftNotification(user)
          }
        }
        // Only logs; cleanup of the subscriptions above comes from userLifetime itself.
        userLifetime.onTermination {
          if (logger.isDebugEnabled) {
            logger.debug("Terminate connectable user lifetime for: ${clientId.value}")
          }
        }
      }

      with(FollowMeManager.getInstance(project)) {
        // Each entry maps a follower (who) to the client it follows (whom), and lt lasts while
        // that relation exists.
        followers.view(serviceLifetime) { lt, who, whom ->
          if (who == ClientId.localId) {
            val user = getUser(whom)
            // The lead is set only for lt, so it is reset when the local client stops following.
            leadProperty.setValue(lt, user)
          }

          if (whom == ClientId.localId) {
            val user = getUser(who)
            // addUnique keeps the user in followersList only for lt and rejects a duplicate entry.
            followersList.addUnique(lt, user)
          }
        }
      }
    }
  }

  fun showClientJoinedNotification(user: RdUserModel) {
    // The notification is created under the local client id, so it goes to the host rather than to
    // whichever client is current in the calling context.
    withExplicitClientId(ClientId.localId) {
      CWMHostNotifications.createNotification(CWMHostNotifications.DisplayId.USER_JOINED.value,
                                              PlatformSplitBundle.message("product.name"),
                                              CodeWithMeBackendBundle.message("notification.user.joined", user.name),
                                              icon = AllIcons.CodeWithMe.CwmAccess).notify(project)
    }
  }

  fun showClientLeftNotification(user: RdUserModel) {
    withExplicitClientId(ClientId.localId) {
      CWMHostNotifications.createNotification(CWMHostNotifications.DisplayId.USER_LEFT.value,
                                              PlatformSplitBundle.message("product.name"),
                                              CodeWithMeBackendBundle.message("notification.user.left", user.name),
                                              icon = AllIcons.CodeWithMe.CwmAccess).notify(project)
    }
  }


  override fun jumpTo(user: RdUserModel) {
    // single() throws unless exactly one local project session exists, and !! throws if the user
    // has no project session.
    val localSession = ClientSessionsManager.getProjectSessions(project, ClientKind.LOCAL).single()
    val userSession = ClientSessionsManager.getProjectSession(project, user.clientId)!!

    BackendUserOperations.jump(localSession, userSession)
  }

  override fun startFollowing(user: RdUserModel) {
    FollowMeManager.getInstance(project).registerFollower(ClientId.localId, user.clientId)
    // A snapshot of lead is wrapped in a new Property and handed to setRecentLead.
    setRecentLead(Property(lead.value))
  }

  class Listener : RemoteClientSessionListener {
    override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // adviseOnce shows at most one version-mismatch error per app session; the target project is
      // null when the session has no project sessions.
      session.protocol.outOfSyncModels.adviseOnce(lifetime) {
        withExplicitClientId(ClientId.localId) {
          CWMHostNotifications.createNotification(
            CWMHostNotifications.DisplayId.VERSION_MISMATCH_ERROR.value,
            PlatformSplitBundle.message("product.name"),
            CodeWithMeBackendBundle.message("notification.version.mismatch", session.name),
            NotificationType.ERROR
          ).notify(session.projectSessions.firstOrNull()?.project)
        }
      }
    }

    override fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      // When the service is unavailable, nothing is registered, so connectedUsers has no entry for
      // this client.
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      val followMeManager = FollowMeManager.getInstance(session.project)
      followMeManager.registerUser(lifetime, session.clientId, session.name)

      // Throws IllegalStateException if registerUser did not add an entry under this client id.
      val connectableUser = checkNotNull(followMeManager.connectedUsers[session.clientId]) {
        "Unable to find registered user with client id: ${session.clientId}"
      }

      // The connected flag follows the app session's connection state until the project session's
      // lifetime ends.
      session.appSession.isConnected.flowInto(lifetime, connectableUser.connected)
    }
  }

  override fun stopFollowing() {
    // The snapshot is taken before unregistering, because ending the follow relation can reset
    // leadProperty through the followers view in init.
    val previousLead = Property(lead.value)
    FollowMeManager.getInstance(project).unregisterFollower(ClientId.localId)

    setRecentLead(previousLead)
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    val localSession = ClientSessionsManager.getProjectSessions(project, ClientKind.LOCAL).single()
    // Unlike jumpTo, this uses project.session, without a null check.
    val userSession = project.session(user.clientId)

    BackendUserOperations.requestFollowing(localSession, userSession, force)
  }

  override fun requestStopFollowing(user: RdUserModel) {
    val localSession = ClientSessionsManager.getProjectSessions(project, ClientKind.LOCAL).single()
    val userSession = project.session(user.clientId)

    BackendUserOperations.requestStopFollowing(localSession, userSession)
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    // Looks the user up by a ClientId built from the RdUserId's clientIdValue.
    return FollowMeManager.getInstance(project).getUser(ClientId(id.clientIdValue))
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return FollowMeManager.getInstance(project).getUserProperties(user.userId)
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val base = super.createUserActions(user)
    // With no project session for the user, even the base actions are dropped and an empty list is
    // returned.
    val clientSession = ClientSessionsManager.getProjectSession(project, user.clientId) ?: return emptyList()

    // union builds a set from both lists, so equal actions appear once, and toList turns it back
    // into a list.
    return (base union listOf(
      Separator(),
      createPermissionsAction(project, clientSession),
      createKickAction(user)
    )).toList()
  }
}
