package com.intellij.cwm.plugin.common.users

/**
 * Marks following requests this side sends itself, so the handler of the same signal can tell them from requests
 * that come in.
 */
object UserRequestFollowingCookie {
  /**
   * Counts nesting per thread, so nested using calls stack and other threads are never marked.
   */
  private val depth = ThreadLocal.withInitial { 0 }

  val isLocalChange: Boolean
    get() = depth.get() > 0

  fun <T> using(block: () -> T): T {
    depth.set(depth.get() + 1)
    try {
      return block()
    }
    finally {
      // In finally so a throwing block still restores the count.
      depth.set(depth.get() - 1)
    }
  }
}
