// Stand-in for the IDE's simple settings store (com.intellij.ide.util): application-level values persisted in
// <config>/options/properties.properties, project-level ones in <project>/.collab-host/project.properties.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

open class PropertiesComponent(private val file: Path) {
  private val properties by lazy { Properties().also { if (Files.exists(file)) Files.newBufferedReader(file).use { reader -> it.load(reader) } } }

  @Synchronized
  fun getValue(name: String): String? = properties.getProperty(name)

  @Synchronized
  fun setValue(name: String, value: String?) {
    if (value == null) properties.remove(name) else properties.setProperty(name, value)
    Files.createDirectories(file.parent)
    // Writes the whole file on each change, while the platform's store keeps values in memory and
    // saves them along with the other settings.
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }

  fun setValue(name: String, value: String?, defaultValue: String?) = setValue(name, value.takeIf { it != defaultValue })

  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, value.toString(), defaultValue.toString())

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  companion object {
    fun getInstance(): PropertiesComponent = application.service<AppPropertiesComponent>()

    fun getInstance(project: Project): PropertiesComponent = project.service<ProjectPropertiesComponent>()
  }
}

@Service(Service.Level.APP)
class AppPropertiesComponent : PropertiesComponent(PathManager.getConfigDir().resolve("options/properties.properties"))

@Service(Service.Level.PROJECT)
class ProjectPropertiesComponent(project: Project) : PropertiesComponent(Path.of(project.basePath!!, ".collab-host", "project.properties"))
