/*
 * Sends the current language and region settings to the remote client through its protocol's
 * settings model. This runs before the client's application session finishes initializing, so the
 * remote side starts with these values.
 */
package com.intellij.cwm.plugin.settings

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.settings.BackendLanguageAndRegionSettingsListener

/**
 * Transmits local language and region settings on connection established
 */
internal class CwmLanguageAndRegionListener : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    BackendLanguageAndRegionSettingsListener.Utils.sendInitialLanguageAndRegion(session.getProtocol().settingsModel)
  }
}
