// Stand-in for the IDE's tool window contents (com.intellij.ui.content): tabs of a tool window and their
// manager.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.awt.CardLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

interface Content : UserDataHolder, Disposable {
  val component: JComponent
  var displayName: String?
  var tabName: String?
  var description: String?
  var isCloseable: Boolean
  val isLockable: Boolean
  val manager: ContentManager?
  val isSelected: Boolean
}

interface ContentManager {
  val component: JComponent
  val contents: Array<Content>
  val contentCount: Int
  val selectedContent: Content?
  val canCloseContents: Boolean

  fun addContent(content: Content)
  fun removeContent(content: Content, dispose: Boolean): Boolean
  fun setSelectedContent(content: Content)
  fun findContent(displayName: String?): Content?
}

abstract class ContentFactory {
  abstract fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

  companion object {
    @JvmStatic
    fun getInstance(): ContentFactory = ContentFactoryImpl.instance
  }
}

class ContentFactoryImpl : ContentFactory() {
  override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    ContentImpl(component ?: JPanel(), displayName, isLockable)

  companion object {
    val instance: ContentFactoryImpl = ContentFactoryImpl()
  }
}

class ContentImpl(override val component: JComponent, override var displayName: String?, override val isLockable: Boolean)
  : UserDataHolderBase(), Content {
  override var tabName: String? = displayName
  override var description: String? = null
  override var isCloseable: Boolean = true
  override var manager: ContentManager? = null
    internal set
  override val isSelected: Boolean get() = manager?.selectedContent === this

  override fun dispose() {
    manager?.removeContent(this, false)
  }

  override fun toString(): String = "Content(${displayName ?: ""})"
}

class ContentManagerImpl(override val canCloseContents: Boolean) : ContentManager {
  private val cards = CardLayout()
  private val list = CopyOnWriteArrayList<Content>()
  override val component: JComponent = JPanel(cards)
  override var selectedContent: Content? = null
    private set

  override val contents: Array<Content> get() = list.toTypedArray()
  override val contentCount: Int get() = list.size

  override fun addContent(content: Content) {
    if (content in list) return
    list.add(content)
    (content as? ContentImpl)?.manager = this
    component.add(JPanel(BorderLayout()).apply { add(content.component) }, cardName(content))
    if (selectedContent == null) setSelectedContent(content)
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = list.indexOf(content)
    if (index < 0) return false
    list.removeAt(index)
    component.remove(content.component.parent)
    (content as? ContentImpl)?.manager = null
    if (selectedContent === content) {
      selectedContent = null
      list.getOrNull(index.coerceAtMost(list.size - 1))?.let { setSelectedContent(it) }
    }
    if (dispose) Disposer.dispose(content)
    return true
  }

  override fun setSelectedContent(content: Content) {
    if (content !in list) return
    selectedContent = content
    cards.show(component, cardName(content))
  }

  override fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }

  fun removeAllContents() {
    list.toList().forEach { removeContent(it, true) }
  }

  private fun cardName(content: Content): String = System.identityHashCode(content).toString()
}
