package com.intellij.cwm.plugin.interceptors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.UiInterceptors
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

/**
 * Installs a guest's dialog interceptor for as long as the guest's application session lasts.
 */
internal class CwmDialogInterceptorListener : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Only guests get the interceptor; the host's own dialogs are left alone.
    if (session.isGuest) UiInterceptors.registerPersistent(session, CwmDialogInterceptor(session))
  }
}
