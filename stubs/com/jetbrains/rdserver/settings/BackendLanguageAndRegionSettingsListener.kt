// Stand-in for the remote-development server's language and region sync (com.jetbrains.rdserver.settings).
package com.jetbrains.rdserver.settings

import com.intellij.ide.*
import com.jetbrains.rd.ide.model.*
import java.util.*

interface BackendLanguageAndRegionSettingsListener {
  object Utils {
    fun sendInitialLanguageAndRegion(model: SettingsModel) {
      model.language.set(Locale.getDefault().toLanguageTag())
      model.region.set(RegionSettings.getRegion().externalName())
    }
  }
}
