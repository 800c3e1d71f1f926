package com.intellij.cwm.plugin.options

import java.net.URL

/**
 * Where sessions are asked for: nowhere yet (Loading), nowhere (Disabled), the public lobby at [Public.url], or an
 * enterprise server at [Enterprise.endpoint].
 */
sealed class LobbyServerConfiguration {
  data object Loading : LobbyServerConfiguration()
  data object Disabled : LobbyServerConfiguration()
  /**
   * Public and Enterprise are data classes, so two configurations are equal when their addresses
   * are.
   */
  data class Public(val url: CodeWithMeSystemSettings.LobbyServerURL) : LobbyServerConfiguration()
  data class Enterprise(val endpoint: URL) : LobbyServerConfiguration()
}
