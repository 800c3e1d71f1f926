package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * The users of a project's session as the local user sees them: who is there, whom the local user follows (the
 * lead) and who follows the local user.
 */
abstract class UserManager(val project: Project) : LifetimedService() {
  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }

  /**
   * Both maps are keyed by client id and filled together by registerUser.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  /** Every registered user by client id. */
  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  /** Every registered user with its connection state. */
  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Subclasses keep this list; here it is only read.
   */
  protected val followersList: ViewableList<RdUserModel> = ViewableList()

  /** The users who follow the local user. */
  val followers: IViewableList<RdUserModel>
    get() = followersList

  /**
   * Subclasses set the lead; setRecentLead copies it into recentLead.
   */
  protected val leadProperty: IProperty<RdUserModel?> = Property(null)

  /** The user the local user follows, if any. */
  val lead: IPropertyView<RdUserModel?>
    get() = leadProperty

  private val recentLeadProperty: IProperty<RdUserModel?> = Property(null)

  /** The user the local user followed last, kept after the following stops. */
  val recentLead: IPropertyView<RdUserModel?>
    get() = recentLeadProperty

  /**
   * Mutable and public; sessionEnabled is the read-only view of it.
   */
  val sessionEnabledProperty: IProperty<Boolean> = Property(false)

  /** True while a session is running. */
  val sessionEnabled: IPropertyView<Boolean>
    get() = sessionEnabledProperty

  /**
   * Adds [user] for as long as [lifetime] lasts; it starts as connected.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Nothing is added for a lifetime that has already ended.
    if (!lifetime.isAlive) return
    val clientId = user.clientId
    // The connectable entry goes in first, so a listener of users already finds it.
    putUntil(lifetime, myConnectableUsers, clientId, ConnectableUser(user, Property(true)))
    putUntil(lifetime, myUsers, clientId, user)
  }

  private fun <V> putUntil(lifetime: Lifetime, map: IMutableViewableMap<ClientId, V>, key: ClientId, value: V) {
    map[key] = value
    lifetime.onTermination {
      // Only removes its own entry: when the same client id was registered again, ending the older
      // lifetime must not drop the newer user.
      if (map[key] == value) map.remove(key)
    }
  }

  protected fun setRecentLead(lead: IPropertyView<RdUserModel?>) {
    // A null lead leaves recentLead as it was, so the last followed user is kept.
    val user = lead.value ?: return
    recentLeadProperty.set(user)
  }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  /**
   * What the local user can do with another user: jump to them, follow them or stop following them, and ask them
   * to follow. The local user gets no actions on themselves.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // The local user gets no actions on themselves.
    if (user.isMe) return emptyList()
    // The follow action toggles: stop when this user is already the lead, follow otherwise.
    val followAction = if (lead.value == user) {
      userAction(CodeWithMeCommonBundle.message("action.user.stop.following")) { stopFollowing() }
    }
    else {
      userAction(CodeWithMeCommonBundle.message("action.user.follow")) { startFollowing(user) }
    }
    val isFollower = followers.contains(user)
    val requestAction = if (isFollower) {
      userAction(CodeWithMeCommonBundle.message("action.user.request.stop.following")) { requestStopFollowing(user) }
    }
    else {
      // A plain request, not a forced one, so the other user may decline it.
      userAction(CodeWithMeCommonBundle.message("action.user.request.following")) { requestFollowing(user, false) }
    }
    // Menu order: jump to, follow or stop following, request.
    return listOf(
      userAction(CodeWithMeCommonBundle.message("action.user.jump.to")) { jumpTo(user) },
      followAction,
      requestAction,
    )
  }

  private fun userAction(text: String, perform: () -> Unit): AnAction =
    object : AnAction(text), DumbAware {
      // DumbAware so the actions work while indexes are built.
      override fun actionPerformed(e: AnActionEvent) = perform()
    }
}
