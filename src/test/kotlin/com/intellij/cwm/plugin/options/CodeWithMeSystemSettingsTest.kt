/*
 * Tests where CodeWithMeSystemSettings takes its lobby configuration from. The order is an
 * OS-level CodeWithMe.properties file, then the properties component, then the console host's
 * system property, then the default, and an OS-level FALSE disables the feature. Each check builds
 * a new settings object on a shared coroutine scope and waits until its configuration stops being
 * Loading. The OS config directory is given through the remoteDev.osConfig.dir property, and
 * teardown clears it along with the stored URL and cancels the scope.
 */
package com.intellij.cwm.plugin.options

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings.LobbyServerURLSource
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import console.ConsoleHost
import console.TestHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.net.URI
import java.nio.file.Files

class CodeWithMeSystemSettingsTest {
  private val host = TestHost.host
  /**
   * JUnit creates a new test instance for each test by default, so each test gets its own
   * directory.
   */
  private val osConfig = Files.createTempDirectory("os-config")
  private val scope = CoroutineScope(Dispatchers.Default)

  /**
   * Writes one key=value pair per line and points the settings at this directory.
   */
  private fun osValues(vararg values: String) {
    Files.writeString(osConfig.resolve("CodeWithMe.properties"), values.joinToString("\n"))
    System.setProperty("remoteDev.osConfig.dir", osConfig.toString())
  }

  /**
   * Waits at most 5 seconds for a value other than Loading. Past that, withTimeout throws and the
   * test fails.
   */
  private fun loaded(settings: CodeWithMeSystemSettings) =
    runBlocking { withTimeout(5_000) { settings.currentConfig.first { it != LobbyServerConfiguration.Loading } } }

  /**
   * A new settings object reads the sources as they stand now. The cast fails if the configuration
   * is not Public.
   */
  private fun lobbyUrl(): CodeWithMeSystemSettings.LobbyServerURL =
    (loaded(CodeWithMeSystemSettings(scope)) as LobbyServerConfiguration.Public).url

  @AfterEach
  fun restore() {
    System.clearProperty("remoteDev.osConfig.dir")
    PropertiesComponent.getInstance().setValue("codeWithMe.lobby.url", null)
    scope.cancel()
  }

  @Test
  fun `the lobby URL comes from the OS level, else the properties, else the system property, else the default`() {
    osValues("lobbyServerUrl=http://localhost:7/os/")
    PropertiesComponent.getInstance().setValue("codeWithMe.lobby.url", "http://localhost:7/properties")
    val os = CodeWithMeSystemSettings(scope)
    assertEquals("http://localhost:7/os", (loaded(os) as LobbyServerConfiguration.Public).url.serverURL.toString())
    // While the OS level supplies the URL, setting one in the properties throws
    // IllegalStateException.
    assertThrows(IllegalStateException::class.java) { os.setLobbyUrlToPropertiesComponent(URI("http://localhost:7/other").toURL()) }

    System.clearProperty("remoteDev.osConfig.dir")
    assertInstanceOf(LobbyServerURLSource.Properties::class.java, lobbyUrl().urlSource)
    PropertiesComponent.getInstance().setValue("codeWithMe.lobby.url", null)
    assertEquals(System.getProperty(ConsoleHost.LOBBY_URL_PROPERTY), lobbyUrl().serverURL.toString())
    // clearProperty returns the old value, which the finally block puts back.
    val lobby = System.clearProperty(ConsoleHost.LOBBY_URL_PROPERTY)
    try {
      assertEquals(LobbyServerURLSource.Default, lobbyUrl().urlSource)
    }
    finally {
      System.setProperty(ConsoleHost.LOBBY_URL_PROPERTY, lobby)
    }
  }

  @Test
  fun `an OS-level false disables the feature and hides the session actions`() {
    // The upper-case FALSE still turns the feature off.
    osValues("isCodeWithMeHostEnabled=FALSE")
    assertEquals(LobbyServerConfiguration.Disabled, loaded(CodeWithMeSystemSettings(scope)))

    val settings = service<CodeWithMeSystemSettings>()
    // Setting a URL makes the application service read its sources again, now with the OS-level
    // FALSE present, and the next line waits until it reports disabled.
    settings.setLobbyUrlToPropertiesComponent(URI(System.getProperty(ConsoleHost.LOBBY_URL_PROPERTY)).toURL())
    runBlocking { withTimeout(5_000) { settings.isCodeWithMeEnabled.first { !it } } }
    try {
      assertEquals(listOf("[action] GetJoinLinkAction is hidden"), TestHost.run("action GetJoinLinkAction"))
      assertEquals(listOf("[action] CWMHostShowPopupAction is hidden"), TestHost.run("action CWMHostShowPopupAction"))
    }
    finally {
      System.clearProperty("remoteDev.osConfig.dir")
      settings.setLobbyUrlToPropertiesComponent(null)
      // The OS file and the stored URL are removed, and the test waits until the service is
      // enabled again before checking the popup.
      runBlocking { withTimeout(5_000) { settings.isCodeWithMeEnabled.first { it } } }
    }
    assertFalse(TestHost.run("action CWMHostShowPopupAction").any { "hidden" in it })
    TestHost.run("cancel")
  }
}
