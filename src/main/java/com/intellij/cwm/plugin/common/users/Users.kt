@file:JvmName("Users")

package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.RdUserModel

/** The client a user belongs to; a user id is made from its client id. */
val RdUserModel.clientId: ClientId
  get() = ClientId(userId.clientIdValue)

/** The same as [clientId], as a function. */
@JvmName("clientIdOf")
fun RdUserModel.getClientId(): ClientId = clientId

/** The application session of the user's client, or null once that client is gone. */
fun RdUserModel.getSession(): ClientAppSession? = ClientSessionsManager.getAppSession(clientId)

/** True for the user of this process: the local client. */
val RdUserModel.isMe: Boolean
  get() = clientId == ClientId.localId

/** True for the owner of the session: the local client, or a client whose session is an owner's. */
val ClientId.isOwner: Boolean
  get() = this == ClientId.localId || ClientSessionsManager.getAppSession(this)?.isOwner == true
