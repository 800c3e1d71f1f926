package com.intellij.cwm.plugin.common.connection

import com.jetbrains.codeWithMe.model.GuestTerminationReason

/**
 * Why one guest's connection ends, with an optional message shown to that guest.
 */
data class GuestTerminationReasonsData(val reason: GuestTerminationReason, val message: String?)
