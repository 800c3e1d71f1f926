/*
 * Keeps the shared registry of session users by ClientId, along with each user's properties,
 * colour bucket, connection wrapper and who-follows-whom map (follower to followee). registerUser
 * fills these maps and hooks removal to the given lifetime, so ending that lifetime drops the user
 * and every follow edge from or to them. Follow edges are resolved one level at registration:
 * following someone who already follows a third user makes you follow that third user, and the
 * subclass is told through onFollowingRetargeted. Most calls assert the dispatch thread through
 * the abstract assertIsDispatchThread.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    private val LOG = logger<FollowMeManager>()

    fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()
  }

  /**
   * Not read or written by any shown code.
   */
  private var nextId: Int = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  init {
    // Each user added to myUsers appears in myConnectableUsers wrapped with connected initially
    // true, and removing a user removes its wrapper.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  val connectedUsers: Map<ClientId, ConnectableUser>
    get() {
      // Takes a snapshot, so later connection changes are not reflected in the returned map.
      return myConnectableUsers.toMap().filter { it.value.connected.value }
    }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  protected abstract fun assertIsDispatchThread()

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * A list, not a set: two users can share a bucket, and remove() on termination frees one
   * occurrence only.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()

    assert(!myUsers.containsKey(clientId)) { "User is already registered in FollowingMeManager. User client id: $clientId" }

    val bucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(bucket)
    val userId = RdUserId(clientId.value)
    val rdUserProperties = RdUserProperties()
    // The view is set up before the user is put into myUsers, so the Add that flowInto mirrors
    // reaches it; only the entry for this user forwards its connected flag, for as long as that
    // entry lives.
    myConnectableUsers.view(lifetime) { userLifetime, event ->
      if (event.key.value != userId.clientIdValue) return@view
      event.value.connected.flowInto(userLifetime, rdUserProperties.connected)
    }
    // Properties are stored before the user, so anything reacting to the add in users can already
    // find them.
    myUserProperties[userId] = rdUserProperties
    val user = RdUserModel(userId, userName, bucket)
    myUsers[clientId] = user
    if (LOG.isDebugEnabled) {
      LOG.debug("Register new user (name: '$userName', client id: ${clientId.value})")
    }


    // Cleanup runs when the caller's lifetime ends, not the manager's.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(myUsers.containsKey(clientId)) { "Can not find user in FollowMeManager with client id: ${clientId.value}" }
      if (LOG.isDebugEnabled) {
        LOG.debug("Unregister user (name: '$userName', clientId: ${clientId.value})")
      }
      occupiedColorBuckets.remove(bucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      // Drops the edge where this user is the follower.
      myFollowers.remove(clientId)

      // A snapshot is iterated so that removing entries does not change the map during iteration;
      // this drops every edge pointing at the departing user.
      val followerEntrySet = followers.toList()
      followerEntrySet.forEach {
        if (it.second == clientId) {
          myFollowers.remove(it.first)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error("Can not find user for ClientId=$clientId")
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)] ?: error("Can not find user for ClientId=$clientId")
  }

  /**
   * Register user with ClientId==who as a follower of user with ClientId==whom.
   * If whom is already following another user, the following of who is retargeted to that user.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    // Checked only when JVM assertions are enabled.
    assert(who != whom) { "Can not follower yourself, ClientId=$who" }
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info("User '${whoUser.name}' with ClientId=$who follows user '${whomUser.name}' ith ClientId=$whom")
    // Example: A follows B. registerFollower(C, A) reads B, briefly stores C to A, then rewrites
    // it as C to B and fires the hook. If A already follows C, the transitive id equals who, so C
    // to A stays and the two are in full sync. Only one level of the chain is resolved.
    val transitiveFollowId = followers[whom]
    myFollowers[who] = whom
    if (transitiveFollowId != null && transitiveFollowId != who) {
      myFollowers[who] = transitiveFollowId
      onFollowingRetargeted(transitiveFollowId, who, whomUser)
    }
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoUser = getUser(who)
    LOG.info("User '${whoUser.name}' with ClientId=$who stops following")
    myFollowers.remove(who)
  }

  /**
   * @return true if host client is following a user with ClientId==whom
   */
  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  /**
   * @return true if user with ClientId==who is following host client
   */
  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * @return true if user with ClientId==who is following user with ClientId==whom
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // Looks at the direct edge only, so after retargeting C is reported as following B, not A.
    return followers[who] == whom
  }

  /**
   * @return true if user with ClientId==user1 and user with ClientId==user2 are following each other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  /**
   * @return true if host client and user with ClientId==client are following each other.
   */
  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * @return users ClientIDs which are following user with ClientId==whom
   */
  fun getFollowers(whom: ClientId): List<ClientId> =
    followers.entries.filter { it.value == whom }.map { it.key }

  /**
   * Removes ClientId.localId from the followers returned by getFollowers.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filter { it != ClientId.localId }
}

/**
 * Mirrors add, update and remove events from a source map into a target map, converting values
 * with tf, until the lifetime ends.
 */
fun <TKey, TSrc, TDst>
  ISource<IViewableMap.Event<TKey, TSrc>>.flowInto(
    lifetime: Lifetime, target: IMutableViewableMap<TKey, TDst>, tf: (TSrc) -> TDst) {
  advise(lifetime) {
    // Events that arrive while the target is in the middle of a change are dropped, not queued.
    if (target.changing) return@advise
    when (it) {
      is IViewableMap.Event.Add -> target[it.key] = tf(it.newValue)
      is IViewableMap.Event.Update -> target[it.key] = tf(it.newValue)
      is IViewableMap.Event.Remove -> target.remove(it.key)
    }
  }
}
