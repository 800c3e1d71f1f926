/*
 * Shared logger for the options package, named after CodeWithMeSystemSettings.
 */
package com.intellij.cwm.plugin.options

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(CodeWithMeSystemSettings::class.java)
