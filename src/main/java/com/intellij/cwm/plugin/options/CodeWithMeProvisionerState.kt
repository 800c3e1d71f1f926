package com.intellij.cwm.plugin.options

import java.net.URL

/**
 * What the enterprise provisioning says: not known yet, feature off, no enterprise server (public lobby), or an
 * enterprise server at [Enterprise.serviceEndpoint].
 */
sealed class CodeWithMeProvisionerState {
  data object Loading : CodeWithMeProvisionerState()
  data object Disabled : CodeWithMeProvisionerState()
  data object Public : CodeWithMeProvisionerState()
  /**
   * The only state carrying data; as a data class it equals another with the same endpoint.
   */
  data class Enterprise(val serviceEndpoint: URL) : CodeWithMeProvisionerState()
}
