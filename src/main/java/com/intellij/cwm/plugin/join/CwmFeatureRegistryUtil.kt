/*
 * Reports voice telephony as enabled locally only when both the IDE registry key and an OS-level
 * CodeWithMe config value are true; the OS value is read with a default argument of true.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.OsRegistryConfigProvider

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object CwmFeatureRegistryUtil {
  const val telephonyEnabledRegistryKey = "codeWithMe.voiceChat.enabled"
  /**
   * Created lazily, so the OS config is not opened until a value is first read.
   */
  private val osRegistryConfigProvider by lazy { OsRegistryConfigProvider("CodeWithMe") }
  const val telephonyEnabledOsConfigKey = "telephonyEnabled"
  fun getOsRegistryValue(key: String) = osRegistryConfigProvider.`is`(key, true)
  val telephonyEnabledLocally
    get() = Registry.`is`(telephonyEnabledRegistryKey) && getOsRegistryValue(telephonyEnabledOsConfigKey)
}
