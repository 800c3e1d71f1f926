// Stand-in for the IDE's UI basics (com.intellij.openapi.ui): message dialogs, combo boxes, dialog panels,
// message types, the dialog peer, and HeadlessUi: the log of what the UI showed (printed tagged to stdout) and
// the hooks that answer dialogs, popups and message dialogs, which a console or a test sets.
package com.intellij.openapi.ui

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceRegistry
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.HyperlinkLabel
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractButton
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.text.JTextComponent

object HeadlessUi {
  class Entry(val tag: String, val text: String, val subject: Any?)

  private val entries = CopyOnWriteArrayList<Entry>()

  val log: List<Entry> get() = entries.toList()

  @Volatile
  var dialogAnswerer: ((DialogWrapper) -> Int?)? = null

  @Volatile
  var defaultDialogExitCode: Int? = DialogWrapper.CANCEL_EXIT_CODE

  @Volatile
  var popupChooser: ((JBPopup, List<String>) -> Int?)? = null

  @Volatile
  var messageAnswerer: ((title: String, message: String, options: List<String>) -> Int?)? = null

  @JvmStatic
  fun record(tag: String, text: String, subject: Any? = null) {
    entries.add(Entry(tag, text, subject))
    println("[$tag] $text")
  }

  val openDialogs: List<DialogWrapper>
    get() = entries.mapNotNull { it.subject as? DialogWrapper }.distinct().filter { it.isShowing }

  @JvmStatic
  fun registerServices() {
    ServiceRegistry.registerService(Service.Level.PROJECT, FileEditorManager::class.java, FileEditorManagerImpl::class.java)
    ServiceRegistry.registerService(Service.Level.PROJECT, ClientFileEditorManager::class.java, ClientFileEditorManager::class.java, ClientKind.ALL)
    ServiceRegistry.registerService(Service.Level.PROJECT, ToolWindowManager::class.java, ToolWindowManagerImpl::class.java)
  }

  @JvmStatic
  fun showDialog(dialog: DialogWrapper) {
    val lines = describe(dialog.contentPane).joinToString("") { "\n  $it" }
    record("dialog", dialog.title + lines, dialog)
    val answerer = dialogAnswerer
    val exitCode = if (answerer != null) answerer(dialog) else defaultDialogExitCode
    if (exitCode != null) dialog.answer(exitCode)
  }

  internal fun askMessage(title: String, message: String, options: List<String>): Int {
    record("message", "$title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    val answer = messageAnswerer?.invoke(title, message, options)
    return if (answer != null && answer in options.indices) answer else options.lastIndex
  }

  fun describe(root: Component?): List<String> = mutableListOf<String>().also { if (root != null) describeTo(root, it) }

  private fun describeTo(component: Component, lines: MutableList<String>) {
    if (!component.isVisible) return
    when (component) {
      is JComboBox<*> -> {
        val items = (0 until component.itemCount).map { i -> (if (i == component.selectedIndex) "*" else "") + itemText(component, i) }
        lines += "combo box: " + items.joinToString(", ")
        return
      }
      is AbstractButton -> {
        lines += "button: " + plain(component.text) + if (component.isEnabled) "" else " (disabled)"
        return
      }
      is HyperlinkLabel -> lines += "link: " + plain(component.text)
      is JLabel -> plain(component.text).takeIf { it.isNotBlank() }?.let { lines += "label: $it" }
      is JTextComponent -> {
        plain(component.text).takeIf { it.isNotBlank() }?.let { lines += "text: $it" }
        return
      }
    }
    if (component is Container) component.components.forEach { describeTo(it, lines) }
  }

  fun textOf(component: Component): String = when (component) {
    is JLabel -> plain(component.text)
    is JTextComponent -> plain(component.text)
    is Container -> component.components.map { textOf(it) }.filter { it.isNotBlank() }.joinToString(" ")
    else -> ""
  }

  @Suppress("UNCHECKED_CAST")
  private fun itemText(combo: JComboBox<*>, index: Int): String {
    val item = combo.getItemAt(index)
    val renderer = combo.renderer as ListCellRenderer<Any?>?
    val rendered = renderer?.getListCellRendererComponent(JList<Any?>(), item, index, false, false)
    return rendered?.let { textOf(it) }?.takeIf { it.isNotBlank() } ?: item.toString()
  }

  fun comboBoxes(root: Component?): List<JComboBox<*>> = components(root, JComboBox::class.java)

  fun buttons(root: Component?): List<AbstractButton> = components(root, AbstractButton::class.java)

  private fun <T : Component> components(root: Component?, type: Class<T>): List<T> {
    val result = mutableListOf<T>()
    fun walk(c: Component) {
      if (type.isInstance(c)) result += type.cast(c) else if (c is Container) c.components.forEach { walk(it) }
    }
    root?.let { walk(it) }
    return result
  }

  private fun plain(text: String?): String =
    (text ?: "").replace(Regex("<[^>]*>"), " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
      .replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
}

class DialogWrapperPeer(val dialogWrapper: DialogWrapper) {
  var title: String = ""
  var isModal: Boolean = true
  var isResizable: Boolean = true
  var isShowing: Boolean = false
  var contentPane: JComponent? = null
  var size: Dimension = Dimension()

  fun pack() {
    contentPane?.let { size = it.preferredSize }
  }
}

object Messages {
  const val OK: Int = 0
  const val YES: Int = 0
  const val NO: Int = 1
  const val CANCEL: Int = 2

  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  @JvmStatic
  fun getInformationIcon(): Icon? = UIManager.getIcon("OptionPane.informationIcon")

  @JvmStatic
  fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

  @JvmStatic
  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
    showYesNoDialog(project, message, title, "Yes", "No", icon)

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int =
    if (HeadlessUi.askMessage(title, message, listOf(yesText, noText)) == 0) YES else NO

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    if (HeadlessUi.askMessage(title, message, listOf(okText, cancelText)) == 0) OK else CANCEL

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String, title: String) {
    HeadlessUi.askMessage(title, message, listOf("OK"))
  }

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) {
    HeadlessUi.askMessage(title, message, listOf("OK"))
  }
}

open class ComboBox<E> : JComboBox<E> {
  constructor() : super()
  constructor(model: ComboBoxModel<E>) : super(model)
  constructor(items: Array<E>) : super(items)

  @Suppress("UNCHECKED_CAST")
  var item: E
    get() = selectedItem as E
    set(value) {
      selectedItem = value
    }
}

open class DialogPanel : JPanel {
  constructor() : super()
  constructor(layout: LayoutManager?) : super(layout)
}

class MessageType private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField
    val INFO: MessageType = MessageType("INFO")
    @JvmField
    val WARNING: MessageType = MessageType("WARNING")
    @JvmField
    val ERROR: MessageType = MessageType("ERROR")
  }
}
