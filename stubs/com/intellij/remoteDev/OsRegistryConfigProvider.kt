// Stand-in for the OS-level configuration reader (com.intellij.remoteDev): reads `<name>.properties` from the folder
// named by the system property `remoteDev.osConfig.dir`; without that property nothing is configured.
package com.intellij.remoteDev

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class OsRegistryConfigProvider(private val configName: String) {
  class OsRegistryValue(val value: Any?, val osOriginLocation: String?)

  operator fun get(key: String): OsRegistryValue? {
    val file = Path.of(System.getProperty("remoteDev.osConfig.dir") ?: return null, "$configName.properties")
    if (!Files.isRegularFile(file)) return null
    val value = Properties().apply { Files.newBufferedReader(file).use { load(it) } }.getProperty(key) ?: return null
    return OsRegistryValue(value, file.toString())
  }

  fun `is`(key: String, default: Boolean): Boolean =
    (get(key)?.value as String?)?.trim()?.takeIf { it.isNotEmpty() }?.equals("true", ignoreCase = true) ?: default
}
