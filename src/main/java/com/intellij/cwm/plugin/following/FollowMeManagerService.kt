/*
 * Project-level implementation of FollowMeManager that ties the dispatch-thread check to the event
 * dispatch thread. It registers the host user on the UI dispatcher for the project's lifetime.
 * When a follow is retargeted, it passes the new target to the follower's own
 * ClientFollowMeManager.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.UI
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FollowMeManagerService(
  private val project: Project,
  coroutineScope: CoroutineScope
) : FollowMeManager(project.lifetime) {

  init {
    // Registration asserts the dispatch thread, so it is launched on the UI dispatcher rather than
    // run in the constructor.
    coroutineScope.launch(Dispatchers.UI) {
      initializeHostUser(project.lifetime)
    }
  }

  override fun assertIsDispatchThread() {
    ThreadingAssertions.assertEventDispatchThread()
  }

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    val transitiveFollowUser = getUser(transitiveFollowId)
    // Throws if who has no session in this project.
    val projectSession = ClientSessionsManager.getProjectSession(project, who)!!
    ClientFollowMeManager.getInstance(projectSession).retargetFollowing(whomUser, transitiveFollowUser)
  }
}
