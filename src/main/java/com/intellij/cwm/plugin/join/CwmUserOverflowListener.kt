/*
 * Reacts to each new guest project session by counting the project's guest sessions. Past the
 * threshold it logs an error and puts every guest of that project into read-only mode; otherwise
 * it clears read-only mode for all of them.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.sessions
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ReadonlyModeReasons
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel

internal class CwmUserOverflowListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    if (!session.isGuest) return

    val guestSessions = session.project.sessions(ClientKind.GUEST)
    // Strictly greater: with a threshold of 100, the 101st guest triggers read-only mode, while
    // exactly 100 guests stay editable.
    val usersOverflow = guestSessions.count() > usersOverflowCount
    if (usersOverflow) {
      overflowLogger.error("setting ON readonly mode cause there are more than $usersOverflowCount users")
    }
    guestSessions.forEach {
      // Null clears the reason, so if the count has dropped by the time the next guest joins,
      // every guest regains editing.
      it.protocolModel.readonlyMode.value = if (usersOverflow) ReadonlyModeReasons.TooManyUser else null
    }
  }
}

internal const val usersOverflowCount = 100

internal val overflowLogger get() = Logger.getInstance(CwmUserOverflowListener::class.java)
