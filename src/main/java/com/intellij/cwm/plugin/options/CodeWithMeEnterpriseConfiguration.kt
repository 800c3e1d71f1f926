package com.intellij.cwm.plugin.options

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The enterprise provisioning state. This product has no enterprise provisioning, so the state is Public and the
 * public lobby configuration applies.
 */
@Service(Service.Level.APP)
class CodeWithMeEnterpriseConfiguration {
  /**
   * Nothing in this class changes the state, so collectors only ever see Public.
   */
  private val state = MutableStateFlow<CodeWithMeProvisionerState>(CodeWithMeProvisionerState.Public)

  /**
   * Exposed read-only, so callers cannot set the state.
   */
  val enterpriseConfiguration: StateFlow<CodeWithMeProvisionerState> = state
}
