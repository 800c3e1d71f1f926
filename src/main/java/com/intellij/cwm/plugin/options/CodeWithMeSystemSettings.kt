/*
 * Tracks which Code With Me lobby configuration applies and publishes it as a state flow. At
 * startup a coroutine collects the enterprise provisioner state and turns each state into a
 * LobbyServerConfiguration in myCurrentConfig. A public state resolves its URL from manual
 * overrides first and falls back to a regional mapping of the default URL. isCodeWithMeEnabled
 * derives a boolean from the published configuration, and setLobbyUrlToPropertiesComponent stores
 * an override and republishes a public configuration through the same lookup.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.RegionSettings
import com.intellij.ide.RegionUrlMapper
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.intellij.util.application
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class CodeWithMeSystemSettings(private val coroutineScope: CoroutineScope) {
  class CodeWithMeDisabledException: Exception()

  private val osRegistryConfigProvider: OsRegistryConfigProvider = OsRegistryConfigProvider("CodeWithMe")

  data class LobbyServerURL(val serverURL: URL, val urlSource: LobbyServerURLSource) {
    /**
     * True for the three manual override sources and false for RegionalMap and Default.
     */
    val isSetExplicitly: Boolean = urlSource is LobbyServerURLSource.OS
                                     || urlSource is LobbyServerURLSource.Properties
                                     || urlSource is LobbyServerURLSource.SystemSettings
    /**
     * Only an OS registry URL is locked; setLobbyUrlToPropertiesComponent rejects writes while the
     * current public URL has this source.
     */
    val isEditable = urlSource !is LobbyServerURLSource.OS
  }

  sealed class LobbyServerURLSource {
    class OS(val origin: String?) : LobbyServerURLSource()
    data object Properties : LobbyServerURLSource()
    data object SystemSettings : LobbyServerURLSource()
    class RegionalMap(val region: String) : LobbyServerURLSource()
    data object Default : LobbyServerURLSource()
  }

  /**
   * Stays Loading until the collector launched in init emits the first provisioner state.
   */
  private val myCurrentConfig = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)
  val currentConfig: StateFlow<LobbyServerConfiguration> = myCurrentConfig

  /**
   * Built on first access, then started eagerly in the service scope with false until the first
   * mapping. For Public, the OS flag is read each time a configuration is mapped.
   */
  val isCodeWithMeEnabled by lazy {
    currentConfig
      .map {
        when (it) {
          LobbyServerConfiguration.Disabled -> false
          is LobbyServerConfiguration.Enterprise -> true
          LobbyServerConfiguration.Loading -> false
          is LobbyServerConfiguration.Public -> isCodeWithMeEnabledInOs()
        }
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, false)
  }

  private suspend fun getCodeWithMeDefaultConfiguration(): LobbyServerURL {
    val region = RegionSettings.getRegion()
    // tryMapUrl yields a future; a result equal to the default URL string means no regional
    // mapping applies.
    val regionalUrl = RegionUrlMapper.tryMapUrl(DEFAULT_LOBBY_URL.toString()).await()

    // The comparison is on strings, so any textual difference counts as a regional URL.
    if (regionalUrl != DEFAULT_LOBBY_URL.toString()) {
      logger.info("Got regional URL for $region: $regionalUrl")
      return LobbyServerURL(URL(regionalUrl), LobbyServerURLSource.RegionalMap(region.externalName()))
    }

    return LobbyServerURL(DEFAULT_LOBBY_URL, LobbyServerURLSource.Default)
  }

  /**
   * Returns CWM lobby server URL from various manual overrides:
   * * system settings
   * * internal ide properties
   * * os registry
   */
  private fun getCodeWithMeManualConfiguration(): LobbyServerURL? {
    return osRegistryConfigProvider.get("lobbyServerUrl")?.let {
      logger.info("From OS (${it.osOriginLocation}): LobbyUrl='${(it.value as String).trimEnd('/')}'")
      LobbyServerURL(URL((it.value as String).trimEnd('/')), LobbyServerURLSource.OS(it.osOriginLocation))
    } ?: runCatching {
      getPropertiesComponent().getValue("codeWithMe.lobby.url")?.trimEnd('/')
    }.getOrElse {
      logger.error("Error while getting PropertiesComponent value: ${it.message}")
      null
    }?.let {
      logger.info("From PropertiesComponent: LobbyUrl='$it'")
      LobbyServerURL(URL(it), LobbyServerURLSource.Properties)
    } ?: System.getProperties().getProperty("codeWithMe.internal.lobby.url", null)?.trimEnd('/')?.let {
      logger.info("From SystemSettings: LobbyUrl='$it'")
      LobbyServerURL(URL(it), LobbyServerURLSource.SystemSettings)
    }
  }

  /**
   * Stores the lobby URL in the properties component and republishes the public configuration.
   */
  fun setLobbyUrlToPropertiesComponent(url: URL?) {
    val current = currentConfig.value
    // Passes when the configuration is not Public, or when its URL is editable.
    check(current !is LobbyServerConfiguration.Public || current.url.isEditable)
    { "Lobby URL is not editable." }

    // A null url matches the null default, which clears the stored value.
    getPropertiesComponent().setValue("codeWithMe.lobby.url", url?.toString(), null)
    // Republishing is asynchronous, so currentConfig may still hold the old value when this
    // returns. It emits Public whatever the provisioner state is.
    coroutineScope.launch {
      myCurrentConfig.emit(LobbyServerConfiguration.Public(
        getCodeWithMeManualConfiguration() ?: getCodeWithMeDefaultConfiguration()
      ))
    }
  }

  private fun getPropertiesComponent(): PropertiesComponent {
    return runCatching {
      PropertiesComponent.getInstance()
    }.getOrElse {
      // The original failure is kept as the cause.
      throw RuntimeException("Probably you are requesting propertiesComponent not from running ide.", it)
    }
  }

  /**
   * You should take into account the interpretation of OS values:
   * "" (empty string) and absence of value for this key are equal in terms of business logic.
   */
  private fun isCodeWithMeEnabledInOs(): Boolean {
    logger.debug("reading public configuration because got public CWM enterprise configuration")
    // Lowercasing lets "TRUE" or "False" match; a missing, empty or unrecognised value counts as
    // enabled.
    return when ((osRegistryConfigProvider["isCodeWithMeHostEnabled"]?.value as String?)?.lowercase()) {
      "true" -> true
      "false" -> false
      else -> true // Note that supposed that default value is "true"
    }
  }

  private inner class ProvisionerStateCollector : FlowCollector<CodeWithMeProvisionerState> {
    /**
     * Each provisioner state maps to exactly one configuration. Public also rechecks the OS flag
     * and emits Disabled when the host is switched off there.
     */
    override suspend fun emit(enterpriseConfiguration: CodeWithMeProvisionerState) {
      when (enterpriseConfiguration) {
        is CodeWithMeProvisionerState.Enterprise -> {
          myCurrentConfig.emit(LobbyServerConfiguration.Enterprise(enterpriseConfiguration.serviceEndpoint))
        }
        is CodeWithMeProvisionerState.Disabled -> {
          myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
        }
        CodeWithMeProvisionerState.Loading -> {
          myCurrentConfig.emit(LobbyServerConfiguration.Loading)
        }
        CodeWithMeProvisionerState.Public -> {
          if (isCodeWithMeEnabledInOs()) {
            myCurrentConfig.emit(LobbyServerConfiguration.Public(
              getCodeWithMeManualConfiguration() ?: getCodeWithMeDefaultConfiguration()
            ))
          }
          else {
            myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
          }
        }
      }
    }
  }

  companion object {
    val DEFAULT_LOBBY_URL: URL
      get() = URL("https://code-with-me.jetbrains.com")
  }

  init {
    // Collection lasts as long as the service's coroutine scope.
    coroutineScope.launch {
      application.service<CodeWithMeEnterpriseConfiguration>().enterpriseConfiguration.collect(ProvisionerStateCollector())
    }
  }
}
