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

  /** Everything shown so far, oldest first. */
  val log: List<Entry> get() = entries.toList()

  /** Answers a dialog when it shows: an exit code (DialogWrapper.OK_EXIT_CODE, CANCEL_EXIT_CODE, ...) or null to leave it open. */
  @Volatile
  var dialogAnswerer: ((DialogWrapper) -> Int?)? = null

  /** The answer when no [dialogAnswerer] is set; null leaves the dialog open. */
  @Volatile
  var defaultDialogExitCode: Int? = DialogWrapper.CANCEL_EXIT_CODE

  /** Chooses an item of a list popup when it shows, by index into the item texts; null cancels the popup. */
  @Volatile
  var popupChooser: ((JBPopup, List<String>) -> Int?)? = null

  /** Answers a message dialog by index into its options; null (or no answerer) takes the last option. */
  @Volatile
  var messageAnswerer: ((title: String, message: String, options: List<String>) -> Int?)? = null

  @JvmStatic
  fun record(tag: String, text: String, subject: Any? = null) {
    entries.add(Entry(tag, text, subject))
    println("[$tag] $text")
  }

  /** The dialogs shown and not closed yet. */
  val openDialogs: List<DialogWrapper>
    get() = entries.mapNotNull { it.subject as? DialogWrapper }.distinct().filter { it.isShowing }

  /** Registers the editor and tool window services of the host's projects and client sessions. */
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

  /** Asks [messageAnswerer] which of [options] a message dialog's user takes. */
  internal fun askMessage(title: String, message: String, options: List<String>): Int {
    record("message", "$title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    val answer = messageAnswerer?.invoke(title, message, options)
    return if (answer != null && answer in options.indices) answer else options.lastIndex
  }

  /** What a person would read in [root]: labels, links, texts, combo boxes (selected item marked *) and buttons. */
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

  /** The texts of the labels and text components in [component], joined. */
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

  /** The combo boxes in [root], in layout order. */
  fun comboBoxes(root: Component?): List<JComboBox<*>> = components(root, JComboBox::class.java)

  /** The buttons in [root], in layout order. */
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

/** The window side of a dialog; headless it holds the window's state. */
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

  /** Returns [YES] or [NO]. */
  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
    showYesNoDialog(project, message, title, "Yes", "No", icon)

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int =
    if (HeadlessUi.askMessage(title, message, listOf(yesText, noText)) == 0) YES else NO

  /** Returns [OK] or [CANCEL]. */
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
