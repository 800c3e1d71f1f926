@file:JvmName("CwmUserOverflowListenerKt")

package com.intellij.cwm.plugin.join

import com.intellij.openapi.diagnostic.Logger

/**
 * Guest count per project above which every guest is made read-only.
 */
internal const val usersOverflowCount = 100

internal val overflowLogger get() = Logger.getInstance(CwmUserOverflowListener::class.java)
