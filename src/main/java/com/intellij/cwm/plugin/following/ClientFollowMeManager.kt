/*
 * Per-session base service for following, with state read from the project-wide FollowMeManager
 * keyed by client ids. Subclasses decide how following is requested, stopped and retargeted. The
 * base class answers who follows whom and whether popups may be mirrored to followers.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class ClientFollowMeManager(open val session: ClientProjectSession) : LifetimedService() {
  /**
   * Lazy, so the project-level manager is looked up on first use rather than at construction.
   */
  protected val commonFollowMeManager: FollowMeManager by lazy { FollowMeManager.getInstance(session.project) }

  companion object {
    /**
     * Throws instead of returning null when the session has no registered service, so callers can
     * use the result directly.
     */
    fun getInstance(session: ClientProjectSession) =
      session.getService(ClientFollowMeManager::class.java) ?: error("Can't find service for $session")
  }

  /**
   * The two host checks differ only in argument order: the host's id first here, the session's id
   * first in isFollowingHost.
   */
  val isFollowedByHost: Boolean get() = commonFollowMeManager.isFollowing(ClientId.localId, session.clientId)
  val isFollowingHost: Boolean get() = commonFollowMeManager.isFollowing(session.clientId, ClientId.localId)
  /**
   * Each follower client id is turned into its session in this session's project.
   */
  val followerSessions: List<ClientProjectSession> get() = commonFollowMeManager.getFollowers(session.clientId).map { ClientSessionsUtil.session(session.project, it) }

  abstract fun retargetFollowing(from: RdUserModel, to: RdUserModel)

  abstract fun requestFollowing(who: ClientProjectSession, force: Boolean)
  abstract fun requestStopFollowing()

  fun isFullSyncWith(other: ClientProjectSession): Boolean = commonFollowMeManager.isFullSyncBetween(session.clientId, other.clientId)

  fun canReflectPopupToFollowers(currentActionId: String?): Boolean {
    // A null action id is never allowed, and only the five listed action ids pass.
    return currentActionId != null && ALLOWED_ACTIONS_FOR_POPUP_REFLECTION.contains(currentActionId)
  }
}

private val ALLOWED_ACTIONS_FOR_POPUP_REFLECTION = listOf(
  "QuickJavaDoc",
  "GotoImplementation",
  "GotoDeclaration",
  "ShowUsages",
  "QuickImplementations",
)
