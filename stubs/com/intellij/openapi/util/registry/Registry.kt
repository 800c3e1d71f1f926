// Stand-in for the IDE's registry (com.intellij.openapi.util.registry): keys with defaults registered by the
// descriptor loader (plus the platform keys the code reads); a -D system property of the same name overrides.
package com.intellij.openapi.util.registry

import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val defaults = ConcurrentHashMap(mapOf("ide.permissions.api.enabled" to "false"))

  @Suppress("UNUSED_PARAMETER")
  fun registerKey(name: String, defaultValue: String, description: String? = null) {
    defaults[name] = defaultValue
  }

  fun `is`(key: String): Boolean =
    (System.getProperty(key) ?: defaults[key] ?: throw MissingResourceException("Registry key $key is not defined", "Registry", key)).toBoolean()
}
