package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.components.service

/**
 * The setting is read on each call, so a change counts at once.
 */
object CodeWithMeAvailabilityService {
  /**
   * True while the collaboration feature is enabled by the current configuration.
   */
  fun isAvailable(): Boolean = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value
}
