package com.intellij.cwm.plugin.join

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI

/**
 * One live session: its lifetime ends when the session ends. The free time and the guest limit are the ones the lobby
 * gave for the session.
 */
class JoinLinkData(
  val lifetime: Lifetime,
  val sessionId: String,
  val joinLink: URI,
  val telephonyUrl: String?,
  val freeTimeMs: Long,
  val guestLimit: Int,
) {
  /**
   * The lifetime is left out, so the text shows only the session values.
   */
  override fun toString(): String = "JoinLinkData(sessionId=$sessionId, joinLink=$joinLink, telephonyUrl=$telephonyUrl, " +
                                    "freeTimeMs=$freeTimeMs, guestLimit=$guestLimit)"
}
