// Stand-in for the IDE's permission API (com.intellij.platform.ide.core.permissions).
package com.intellij.platform.ide.core.permissions

/** Something a client must be allowed before the IDE does it on the client's behalf. */
interface Permission {
  val id: String
}
