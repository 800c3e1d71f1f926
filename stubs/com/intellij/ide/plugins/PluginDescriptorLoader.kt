// Stand-in for the IDE's plug-in loading (com.intellij.ide.plugins): reads META-INF/plugin.xml from the class path and
// registers its services, listeners, extensions, registry keys and actions with the host stand-ins.
package com.intellij.ide.plugins

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceRegistry
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.messages.MessageBusImpl
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptorLoader {
  private var loaded = false

  @Synchronized
  fun load(path: String = "META-INF/plugin.xml") {
    // The descriptor is read once per process, so a later call with another path does nothing.
    if (loaded) return
    loaded = true
    val stream = javaClass.classLoader.getResourceAsStream(path) ?: error("No $path on the class path")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    root.children("extensions").forEach { extensions ->
      val namespace = extensions.getAttribute("defaultExtensionNs")
      extensions.children().forEach { registerExtension(namespace, it) }
    }
    root.children("applicationListeners").flatMap { it.children("listener") }.forEach { registerListener(false, it) }
    root.children("projectListeners").flatMap { it.children("listener") }.forEach { registerListener(true, it) }
    root.children("actions").flatMap { it.children() }.forEach { registerAction(it) }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.attribute(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

  private fun loadClass(className: String): Class<*> = Class.forName(className, false, javaClass.classLoader)

  /**
   * For other extensions only the implementation attribute is read, whereas the platform builds
   * each extension from its point's bean class, whose attributes differ from point to point.
   */
  private fun registerExtension(namespace: String, element: Element) {
    when (element.tagName) {
      "applicationService", "projectService" -> {
        val implementation = loadClass(element.getAttribute("serviceImplementation"))
        val level = if (element.tagName == "projectService") Service.Level.PROJECT else Service.Level.APP
        val client = element.attribute("client")?.let { ClientKind.valueOf(it.uppercase()) }
        ServiceRegistry.registerService(level, element.attribute("serviceInterface")?.let(::loadClass) ?: implementation, implementation, client,
                                        element.getAttribute("preload") == "true")
      }
      "registryKey" -> Registry.registerKey(element.getAttribute("key"), element.getAttribute("defaultValue"), element.attribute("description"))
      else -> ExtensionPointName.registerExtension("$namespace.${element.tagName}", loadClass(element.getAttribute("implementation")))
    }
  }

  private fun registerListener(projectLevel: Boolean, element: Element) =
    MessageBusImpl.registerListenerClass(projectLevel, element.getAttribute("topic"), loadClass(element.getAttribute("class")))

  private fun registerAction(element: Element): AnAction {
    val manager = ActionManager.getInstance()
    if (element.tagName == "reference") return manager.getAction(element.getAttribute("ref"))
    val className = element.attribute("class") ?: DefaultActionGroup::class.java.name
    val action = loadClass(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AnAction
    element.attribute("text")?.let { action.templatePresentation.text = it }
    element.attribute("description")?.let { action.templatePresentation.description = it }
    if (action is DefaultActionGroup) element.children().forEach { action.add(registerAction(it)) }
    manager.registerAction(element.getAttribute("id"), action)
    return action
  }
}
