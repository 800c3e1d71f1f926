// Stand-in for the IDE's registry (com.intellij.openapi.util.registry): keys with defaults registered by the
// descriptor loader (plus the platform keys the code reads); a -D system property of the same name overrides.
package com.intellij.openapi.util.registry

import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

object Registry {
  class Key(val name: String, val defaultValue: String, val description: String?)

  private val keys = ConcurrentHashMap<String, Key>()

  init {
    registerKey("ide.permissions.api.enabled", "false", "Check file visibility of guests through the FileVisibilityProvider extensions")
  }

  @JvmStatic
  fun registerKey(name: String, defaultValue: String, description: String? = null) {
    keys[name] = Key(name, defaultValue, description)
  }

  @JvmStatic
  fun stringValue(key: String): String =
    System.getProperty(key) ?: keys[key]?.defaultValue ?: throw MissingResourceException("Registry key $key is not defined", "Registry", key)

  @JvmStatic
  fun `is`(key: String): Boolean = stringValue(key).toBoolean()
}
