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
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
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

open class HyperlinkLabel @JvmOverloads constructor(text: String = "") : JLabel(text) {
  private var target: String? = null

  fun setHyperlinkText(text: String) {
    this.text = text
  }

  fun setHyperlinkTarget(url: String?) {
    target = url
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listenerList.add(HyperlinkListener::class.java, listener)
  }

  fun removeHyperlinkListener(listener: HyperlinkListener) {
    listenerList.remove(HyperlinkListener::class.java, listener)
  }

  fun doClick() {
    target?.let { BrowserUtil.browse(it) }
    val event = HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, target)
    listenerList.getListeners(HyperlinkListener::class.java).forEach { it.hyperlinkUpdate(event) }
  }
}

class RoundedLineBorder @JvmOverloads constructor(
  color: Color?,
  thickness: Int = 1,
  private val padding: Int = 0,
  val arcSize: Int = 0,
  private val customInsets: Insets? = null,
) : LineBorder(color, thickness, arcSize > 0) {
  override fun getBorderInsets(c: Component?, insets: Insets): Insets {
    val source = customInsets ?: Insets(thickness + padding, thickness + padding, thickness + padding, thickness + padding)
    insets.set(source.top, source.left, source.bottom, source.right)
    return insets
  }

  override fun paintBorder(c: Component?, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g.create() as Graphics2D
    try {
      g2.color = lineColor
      g2.stroke = BasicStroke(thickness.toFloat())
      g2.drawRoundRect(x, y, width - 1, height - 1, arcSize, arcSize)
    }
    finally {
      g2.dispose()
    }
  }
}

open class BalloonImpl(val title: String?, val content: String, val messageType: MessageType?, private val place: String? = null) : Disposable {
  var isShowing: Boolean = false
    private set

  fun show() {
    isShowing = true
    val header = listOfNotNull(place, title).joinToString(": ")
    HeadlessUi.record("balloon", (if (header.isEmpty()) "" else "$header ") + "(${messageType ?: MessageType.INFO}) $content", this)
  }

  fun hide() {
    isShowing = false
    Disposer.dispose(this)
  }

  override fun dispose() {
    isShowing = false
  }
}

open class EnumComboBoxModel<E : Enum<E>>(private val enumClass: Class<E>) : AbstractListModel<E>(), ComboBoxModel<E> {
  @Suppress("LeakingThis")
  private val values: List<E> = ArrayList(createEnumSet(enumClass))
  private var selected: E? = values.firstOrNull()

  open fun createEnumSet(en: Class<E>): EnumSet<E> = EnumSet.allOf(en)

  override fun getSize(): Int = values.size

  override fun getElementAt(index: Int): E = values[index]

  override fun getSelectedItem(): Any? = selected

  override fun setSelectedItem(anItem: Any?) {
    selected = anItem?.let { enumClass.cast(it) }
    fireContentsChanged(this, -1, -1)
  }
}

abstract class ExperimentalUI {
  companion object {
    @JvmStatic
    fun isNewUI(): Boolean = System.getProperty("ide.experimental.ui", "true").toBoolean()
  }
}

open class EditorNotificationPanel @JvmOverloads constructor(background: Color? = null) : JPanel(BorderLayout()) {
  private val label = JLabel()
  private var closeAction: Runnable? = null

  init {
    if (background != null) this.background = background
    add(label, BorderLayout.CENTER)
  }

  var text: String
    get() = label.text
    set(value) {
      label.text = value
    }

  fun setCloseAction(action: Runnable) {
    closeAction = action
  }

  fun close() {
    closeAction?.run()
  }
}

object ComponentUtil {
  @JvmStatic
  fun <T> getParentOfType(cls: Class<out T>, component: Component?): T? {
    var current = component
    while (current != null) {
      if (cls.isInstance(current)) return cls.cast(current)
      current = current.parent
    }
    return null
  }
}

object ClientProperty {
  @JvmStatic
  fun <T> get(component: Component?, key: Key<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return (component as? JComponent)?.getClientProperty(key) as T?
  }

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) {
    component.putClientProperty(key, value)
  }

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) {
    component.putClientProperty(key, null)
  }
}

object UiInterceptors {
  abstract class UiInterceptor<C : Any>(private val componentClass: Class<C>) {
    open fun shouldIntercept(component: C): Boolean = true

    abstract fun doIntercept(component: C, owner: RelativePoint?)

    internal fun tryIntercept(component: Any, owner: RelativePoint?): Boolean {
      if (!componentClass.isInstance(component)) return false
      val typed = componentClass.cast(component)
      if (!shouldIntercept(typed)) return false
      doIntercept(typed, owner)
      return true
    }
  }

  abstract class PersistentUiInterceptor<C : Any>(componentClass: Class<C>) : UiInterceptor<C>(componentClass)

  private val oneTime = CopyOnWriteArrayList<UiInterceptor<*>>()
  private val persistent = CopyOnWriteArrayList<PersistentUiInterceptor<*>>()

  @JvmStatic
  fun register(interceptor: UiInterceptor<*>) {
    oneTime.add(interceptor)
  }

  @JvmStatic
  fun registerPersistent(parentDisposable: Disposable, interceptor: PersistentUiInterceptor<*>) {
    persistent.add(interceptor)
    Disposer.register(parentDisposable, Disposable { persistent.remove(interceptor) })
  }

  @JvmStatic
  fun tryIntercept(component: Any, owner: RelativePoint?): Boolean {
    for (interceptor in oneTime) {
      if (interceptor.tryIntercept(component, owner)) {
        oneTime.remove(interceptor)
        return true
      }
    }
    return persistent.any { it.tryIntercept(component, owner) }
  }
}
