// Stand-in for the remote-development server's language and region sync (com.jetbrains.rdserver.settings).
package com.jetbrains.rdserver.settings

import com.intellij.ide.RegionSettings
import com.jetbrains.rd.ide.model.SettingsModel
import java.util.Locale

interface BackendLanguageAndRegionSettingsListener {
  object Utils {
    fun sendInitialLanguageAndRegion(model: SettingsModel) {
      model.language.set(Locale.getDefault().toLanguageTag())
      model.region.set(RegionSettings.getRegion().externalName())
    }
  }
}
