// Stand-in for the IDE's general services (com.intellij.ide): the IDE message bundle, opening URLs in the
// browser (printed as "[browser] <url>"), the user's region and regional URL mapping, data contexts of components.
package com.intellij.ide

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import java.awt.Component
import com.intellij.openapi.project.Project
import java.text.MessageFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

object IdeBundle {
  private val texts = mapOf(
    "collect.logs.sensitive.title" to "Personal Data Disclosure",
    "collect.logs.sensitive.text" to "The logs may contain personal data such as file names and paths.\nDo you want to continue?",
    "collect.logs.progress.title" to "Collecting logs",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val text = texts[key] ?: return "!$key!"
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}

object BrowserUtil {
  private val opened = CopyOnWriteArrayList<String>()

  val openedUrls: List<String> get() = opened.toList()

  @JvmStatic
  @JvmOverloads
  fun browse(url: String, project: Project? = null) {
    opened.add(url)
    println("[browser] $url")
  }
}

enum class Region(private val externalName: String) {
  NOT_SET("not_set"), AMERICA("america"), EUROPE("europe"), ASIA("asia"), CHINA("china");

  fun externalName(): String = externalName

  companion object {
    @JvmStatic
    fun fromExternalName(name: String?): Region? = entries.firstOrNull { it.externalName == name }
  }
}

object RegionSettings {
  private const val REGION_KEY = "ide.region"

  @JvmStatic
  fun getRegion(): Region = Region.fromExternalName(PropertiesComponent.getInstance().getValue(REGION_KEY)) ?: Region.NOT_SET
}

object RegionUrlMapper {
  @JvmStatic
  fun tryMapUrl(url: String): CompletableFuture<String> = CompletableFuture.completedFuture(url)
}

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    if (dataId == PlatformDataKeys.CONTEXT_COMPONENT.name) return@DataContext component
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
