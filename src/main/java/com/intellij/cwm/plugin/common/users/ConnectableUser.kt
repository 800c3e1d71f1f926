package com.intellij.cwm.plugin.common.users

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty

/**
 * A user of the session and whether that user is connected right now.
 */
class ConnectableUser(val user: RdUserModel, val connected: IProperty<Boolean>) {
  /**
   * Shows the connection state at the moment it is called.
   */
  override fun toString(): String = "ConnectableUser(${user.name}, connected=${connected.value})"
}
