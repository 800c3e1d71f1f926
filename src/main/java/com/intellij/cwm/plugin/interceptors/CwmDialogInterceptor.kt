/*
 * Hands dialogs opened under this session's client over to the host dialogs registry, so they are
 * shown for that session rather than locally.
 */
package com.intellij.cwm.plugin.interceptors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.ui.dialogs.HostDialogsRegistry

internal class CwmDialogInterceptor(private val session: ClientAppSession) : UiInterceptors.PersistentUiInterceptor<DialogWrapper>(DialogWrapper::class.java) {
  override fun shouldIntercept(component: DialogWrapper): Boolean {
    // A dialog is taken over only when the current client id equals this session's, so dialogs
    // raised for other clients are left to the default path.
    return ClientId.currentOrNull == session.clientId
  }

  override fun doIntercept(component: DialogWrapper, owner: RelativePoint?) {
    HostDialogsRegistry.getInstance().show(component.peer, component, session, null)
  }
}
