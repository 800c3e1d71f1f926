// Stand-in for the IDE's UI components (com.intellij.ui): hyperlink labels, rounded borders, balloons, enum combo
// box models, the new-UI switch, editor notification panels, component helpers and UI interceptors.
package com.intellij.ui

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Insets
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.LineBorder
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

open class HyperlinkLabel(text: String = "") : JLabel(text) {
  private var target: String? = null

  fun setHyperlinkTarget(url: String?) {
    target = url
  }

  fun addHyperlinkListener(listener: HyperlinkListener) = listenerList.add(HyperlinkListener::class.java, listener)

  fun doClick() {
    target?.let { BrowserUtil.browse(it) }
    val event = HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, target)
    listenerList.getListeners(HyperlinkListener::class.java).forEach { it.hyperlinkUpdate(event) }
  }
}

class RoundedLineBorder(color: Color?, thickness: Int, padding: Int, arcSize: Int, customInsets: Insets?) :
  LineBorder(color, thickness, arcSize > 0)

open class BalloonImpl(val title: String?, val content: String, val messageType: MessageType?, private val place: String?) {
  fun show() {
    val header = listOfNotNull(place, title).joinToString(": ")
    HeadlessUi.record("balloon", (if (header.isEmpty()) "" else "$header ") + "(${messageType ?: MessageType.INFO}) $content", this)
  }
}

open class EnumComboBoxModel<E : Enum<E>>(private val enumClass: Class<E>) : AbstractListModel<E>(), ComboBoxModel<E> {
  @Suppress("LeakingThis")
  private val values = ArrayList(createEnumSet(enumClass))
  private var selected: E? = values.firstOrNull()

  open fun createEnumSet(en: Class<E>): EnumSet<E> = EnumSet.allOf(en)

  override fun getSize(): Int = values.size

  override fun getElementAt(index: Int): E = values[index]

  override fun getSelectedItem(): Any? = selected

  override fun setSelectedItem(anItem: Any?) {
    selected = enumClass.cast(anItem)
    fireContentsChanged(this, -1, -1)
  }
}

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = System.getProperty("ide.experimental.ui", "true").toBoolean()
}

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()
  private var closeAction: Runnable? = null

  init {
    this.background = background
    add(label)
  }

  var text: String
    get() = label.text
    set(value) {
      label.text = value
    }

  fun setCloseAction(action: Runnable) {
    closeAction = action
  }

  fun close() = closeAction?.run()
}

object ComponentUtil {
  @JvmStatic
  fun <T> getParentOfType(cls: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T> get(component: Component?, key: Key<T>): T? = (component as? JComponent)?.getClientProperty(key) as T?

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

/**
 * Only persistent interceptors exist here, unlike the IDE's class, which also takes one-shot
 * interceptors through register, each used for a single shown component.
 */
object UiInterceptors {
  abstract class PersistentUiInterceptor<C : Any>(private val componentClass: Class<C>) {
    open fun shouldIntercept(component: C): Boolean = true

    abstract fun doIntercept(component: C, owner: RelativePoint?)

    internal fun tryIntercept(component: Any, owner: RelativePoint?): Boolean {
      if (!componentClass.isInstance(component) || !shouldIntercept(componentClass.cast(component))) return false
      doIntercept(componentClass.cast(component), owner)
      return true
    }
  }

  private val persistent = CopyOnWriteArrayList<PersistentUiInterceptor<*>>()

  @JvmStatic
  fun registerPersistent(parentDisposable: Disposable, interceptor: PersistentUiInterceptor<*>) {
    persistent.add(interceptor)
    Disposer.register(parentDisposable, Disposable { persistent.remove(interceptor) })
  }

  @JvmStatic
  fun tryIntercept(component: Any, owner: RelativePoint?): Boolean = persistent.any { it.tryIntercept(component, owner) }
}
