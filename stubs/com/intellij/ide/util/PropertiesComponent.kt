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

abstract class PropertiesComponent {
  abstract fun getValue(name: String): String?

  abstract fun setValue(name: String, value: String?)

  fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue

  fun setValue(name: String, value: String?, defaultValue: String?) =
    setValue(name, if (value == defaultValue) null else value)

  fun setValue(name: String, value: Boolean, defaultValue: Boolean) =
    setValue(name, if (value == defaultValue) null else value.toString())

  fun isTrueValue(name: String): Boolean = getValue(name).toBoolean()

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = application.service<AppPropertiesComponent>()

    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.service<ProjectPropertiesComponent>()
  }
}

open class FilePropertiesComponent(val file: Path) : PropertiesComponent() {
  private val properties: Properties by lazy {
    Properties().also { props -> if (Files.exists(file)) Files.newBufferedReader(file).use { props.load(it) } }
  }

  override fun getValue(name: String): String? = synchronized(this) { properties.getProperty(name) }

  override fun setValue(name: String, value: String?) {
    synchronized(this) {
      if (value == null) properties.remove(name) else properties.setProperty(name, value)
      Files.createDirectories(file.parent)
      Files.newBufferedWriter(file).use { properties.store(it, null) }
    }
  }
}

@Service(Service.Level.APP)
class AppPropertiesComponent : FilePropertiesComponent(PathManager.getConfigDir().resolve("options").resolve("properties.properties"))

@Service(Service.Level.PROJECT)
class ProjectPropertiesComponent(project: Project)
  : FilePropertiesComponent(Path.of(checkNotNull(project.basePath) { "$project has no folder" }).resolve(".collab-host").resolve("project.properties"))
