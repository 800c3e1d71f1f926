// Stand-in for the IDE's tool window contents (com.intellij.ui.content): tabs of a tool window and their
// manager.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent, val displayName: String?) : Disposable {
  internal var manager: ContentManager? = null

  override fun dispose() {
    manager?.removeContent(this)
  }
}

class ContentManager {
  val component: JComponent = JPanel(BorderLayout())
  private val list = CopyOnWriteArrayList<Content>()

  val contents: List<Content> get() = list.toList()

  var selectedContent: Content? = null
    private set

  fun addContent(content: Content) {
    list.add(content)
    content.manager = this
    if (selectedContent == null) setSelectedContent(content)
  }

  internal fun removeContent(content: Content) {
    list.remove(content)
    content.manager = null
    if (selectedContent === content) {
      selectedContent = null
      component.removeAll()
      list.firstOrNull()?.let { setSelectedContent(it) }
    }
  }

  fun setSelectedContent(content: Content) {
    if (content !in list) return
    selectedContent = content
    component.removeAll()
    component.add(content.component)
  }

  fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }
}

object ContentFactory {
  @JvmStatic
  fun getInstance(): ContentFactory = this

  /**
   * isLockable is ignored, unlike the IDE, where it makes the tab pinnable.
   */
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    Content(component ?: JPanel(), displayName)
}
