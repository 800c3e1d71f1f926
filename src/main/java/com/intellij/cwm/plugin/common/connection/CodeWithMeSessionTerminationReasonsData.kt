package com.intellij.cwm.plugin.common.connection

import com.intellij.platform.split.connection.SessionEndedReason

/**
 * Why the host's session ends, with an optional message for the log and the guests.
 */
data class CodeWithMeSessionTerminationReasonsData(val reason: SessionEndedReason, val message: String?)
