/*
 * Tests FollowMeManager through an anonymous subclass that skips the dispatch-thread check and
 * records each retarget callback. Every user is registered under its own nested lifetime of one
 * root, so terminating that lifetime unregisters only that user. The tests cover colour buckets
 * being freed and taken again, chains being redirected to the end lead, full sync between two
 * users who follow each other, and followers being dropped when their lead leaves.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowMeManagerTest {
  private val root = LifetimeDefinition()
  private val retargets = mutableListOf<Triple<ClientId, ClientId, String>>()
  /**
   * The empty assertIsDispatchThread lets the test thread call the manager. Each retarget is
   * stored as (transitive lead, follower, name of the user the follower asked for), so the tests
   * can compare the whole list.
   */
  private val manager = object : FollowMeManager(root) {
    override fun assertIsDispatchThread() {}
    override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
      retargets += Triple(transitiveFollowId, who, whomUser.name)
    }
  }

  /**
   * Returns the id together with its lifetime, so a test can terminate that lifetime to make the
   * user leave.
   */
  private fun register(name: String): Pair<ClientId, LifetimeDefinition> {
    val lifetime = root.createNested()
    val id = ClientId(name)
    manager.registerUser(lifetime, id, name)
    return id to lifetime
  }

  @Test
  fun `users get free colour buckets and are unregistered with their lifetime`() {
    val (a, aLifetime) = register("a")
    val (b, _) = register("b")
    assertEquals(0, manager.getUser(a).colorBucket)
    assertEquals(1, manager.getUser(b).colorBucket)
    assertTrue(manager.connectableUsers.containsKey(a))
    assertTrue(manager.getUserProperties(RdUserId("a"))!!.connected.value)

    aLifetime.terminate()
    assertFalse(manager.users.containsKey(a))
    assertFalse(manager.connectableUsers.containsKey(a))
    assertNull(manager.getUserProperties(RdUserId("a")))
    val (c, _) = register("c")
    // c takes bucket 0, which a freed, rather than bucket 2, while b keeps bucket 1.
    assertEquals(0, manager.getUser(c).colorBucket)
  }

  @Test
  fun `following, chains retargeted and full sync`() {
    val (a, _) = register("a")
    val (b, _) = register("b")
    val (c, _) = register("c")

    manager.registerFollower(b, c)
    // a asks for b, but b already follows c, so a is redirected to c. The recorded triple is (c,
    // a, "b"), and isFollowing(a, c) holds.
    manager.registerFollower(a, b)
    assertTrue(manager.isFollowing(a, c))
    assertEquals(listOf(Triple(c, a, "b")), retargets)
    // Both direct and redirected followers count as c's followers, listed as b then a.
    assertEquals(listOf(b, a), manager.getFollowers(c))

    manager.registerFollower(c, b)
    assertTrue(manager.isFullSyncBetween(b, c))
    // Only c's own follow is removed, so the full sync ends but b and a still follow c.
    manager.unregisterFollower(c)
    assertFalse(manager.isFullSyncBetween(b, c))
    assertEquals(listOf(b, a), manager.getFollowers(c))
  }

  @Test
  fun `followers of a leaving user stop following`() {
    val (a, _) = register("a")
    val (b, bLifetime) = register("b")
    val (c, _) = register("c")
    manager.registerFollower(a, b)
    manager.registerFollower(b, c)

    // When b leaves, a's entry for following b is removed, b's own entry is removed, and c is left
    // with no followers.
    bLifetime.terminate()
    assertNull(manager.followers[a])
    assertNull(manager.followers[b])
    assertTrue(manager.getFollowers(c).isEmpty())
  }
}
