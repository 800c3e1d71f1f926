@file:JvmName("GuestPermissionManagerKt")

package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.diagnostic.logger

/**
 * File-level logger shared by GuestPermissionManager's permission lookup.
 */
internal val logger = logger<GuestPermissionManager>()
