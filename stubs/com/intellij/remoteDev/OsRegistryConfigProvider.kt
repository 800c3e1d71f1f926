// Stand-in for the OS-level configuration reader (com.intellij.remoteDev): reads `<name>.properties` from the folder
// named by the system property `remoteDev.osConfig.dir`; without that property nothing is configured.
package com.intellij.remoteDev

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class OsRegistryConfigProvider(private val configName: String) {
  class OsRegistryValue(val value: Any?, val osOriginLocation: String?)

  private fun configFile(): Path? {
    val dir = System.getProperty(DIR_PROPERTY) ?: return null
    return Path.of(dir).resolve("$configName.properties").takeIf { Files.isRegularFile(it) }
  }

  operator fun get(key: String): OsRegistryValue? {
    val file = configFile() ?: return null
    val properties = Properties()
    Files.newBufferedReader(file).use { properties.load(it) }
    val value = properties.getProperty(key) ?: return null
    return OsRegistryValue(value, file.toString())
  }

  fun `is`(key: String, default: Boolean): Boolean {
    val value = (get(key)?.value as String?)?.trim()
    if (value.isNullOrEmpty()) return default
    return value.equals("true", ignoreCase = true)
  }

  companion object {
    const val DIR_PROPERTY: String = "remoteDev.osConfig.dir"
  }
}
