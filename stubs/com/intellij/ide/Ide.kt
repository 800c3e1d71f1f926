// Stand-in for the IDE's general services (com.intellij.ide): the IDE message bundle, opening URLs in the
// browser (printed as "[browser] <url>"), the user's region and regional URL mapping, data contexts of components.
package com.intellij.ide

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

object IdeBundle {
  private val texts = mapOf(
    "collect.logs.sensitive.title" to "Personal Data Disclosure",
    "collect.logs.sensitive.text" to "The logs may contain personal data such as file names and paths.\nDo you want to continue?",
    "collect.logs.progress.title" to "Collecting logs",
  )

  fun message(key: String): String = texts[key] ?: "!$key!"
}

object BrowserUtil {
  val openedUrls = CopyOnWriteArrayList<String>()

  @Suppress("UNUSED_PARAMETER")
  fun browse(url: String, project: Project? = null) {
    openedUrls.add(url)
    println("[browser] $url")
  }
}

enum class Region {
  NOT_SET, AMERICA, EUROPE, ASIA, CHINA;

  fun externalName(): String = name.lowercase()
}

object RegionSettings {
  fun getRegion(): Region =
    Region.entries.firstOrNull { it.externalName() == PropertiesComponent.getInstance().getValue("ide.region") } ?: Region.NOT_SET
}

object RegionUrlMapper {
  /**
   * Gives back the URL unchanged whatever the region, while the platform's mapper can swap in a
   * regional address.
   */
  fun tryMapUrl(url: String): CompletableFuture<String> = CompletableFuture.completedFuture(url)
}

object DataManager {
  fun getInstance(): DataManager = this

  fun getDataContext(component: Component?): DataContext = DataContext { if (it == PlatformDataKeys.CONTEXT_COMPONENT.name) component else null }
}
