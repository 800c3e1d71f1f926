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
import com.intellij.ui.HyperlinkLabel
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.SecondaryLoop
import java.awt.Toolkit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractButton
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.Timer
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
    val clientEditors = ClientFileEditorManager::class.java
    ServiceRegistry.registerService(Service.Level.PROJECT, clientEditors, clientEditors, ClientKind.ALL)
    ServiceRegistry.registerService(Service.Level.PROJECT, ToolWindowManager::class.java, ToolWindowManager::class.java)
  }

  @JvmStatic
  fun showDialog(dialog: DialogWrapper) {
    record("dialog", dialog.title + describe(dialog.contentPane).joinToString("") { "\n  $it" }, dialog)
    val answerer = dialogAnswerer
    val exitCode = if (answerer != null) answerer(dialog) else defaultDialogExitCode
    if (exitCode != null) dialog.answer(exitCode)
    else if (dialog.isModal && EventQueue.isDispatchThread()) {
      // A modal dialog left open blocks its caller in a nested event loop, as the IDE's does, until it is answered;
      // a timer's events keep the headless toolkit from ending that loop after a second of quiet.
      val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
      nestedLoops[dialog] = loop
      val keepAlive = Timer(500) {}.apply { start() }
      loop.enter()
      keepAlive.stop()
    }
  }

  /** Modal dialogs waiting for an answer, each in its nested event loop. */
  val nestedLoops = ConcurrentHashMap<DialogWrapper, SecondaryLoop>()

  @JvmStatic
  fun dialogChanged(dialog: DialogWrapper) =
    record("dialog", dialog.title + " (changed)" + describe(dialog.contentPane).joinToString("") { "\n  $it" }, dialog)

  @JvmStatic
  fun dialogClosed(dialog: DialogWrapper, text: String) {
    record("dialog closed", text, dialog)
    nestedLoops.remove(dialog)?.exit()
  }

  fun describe(root: Component?): List<String> {
    if (root == null || !root.isVisible) return emptyList()
    fun line(prefix: String, text: String?) = listOf(plain(text)).filter { it.isNotBlank() }.map { prefix + it }
    return when (root) {
      is JComboBox<*> -> listOf("combo box: " + (0 until root.itemCount).joinToString(", ") {
        (if (it == root.selectedIndex) "*" else "") + itemText(root, it)
      })
      is AbstractButton -> listOf("button: " + plain(root.text) + if (root.isEnabled) "" else " (disabled)")
      is HyperlinkLabel -> listOf("link: " + plain(root.text))
      is JLabel -> line("label: ", root.text).map { it + (root.toolTipText?.let { tip -> " (tooltip: ${plain(tip)})" } ?: "") }
      is JTextComponent -> line("text: ", root.text)
      is Container -> root.components.flatMap { describe(it) }
      else -> emptyList()
    }
  }

  @JvmStatic
  fun textOf(component: Component): String = when (component) {
    is JLabel -> plain(component.text)
    is JTextComponent -> plain(component.text)
    is JList<*> -> (0 until component.model.size).joinToString(", ") { component.model.getElementAt(it).toString() }
    is Container -> component.components.map { textOf(it) }.filter { it.isNotBlank() }.joinToString(" ")
    else -> ""
  }

  @Suppress("UNCHECKED_CAST")
  fun itemText(combo: JComboBox<*>, index: Int): String {
    val item = combo.getItemAt(index)
    val rendered = (combo.renderer as ListCellRenderer<Any?>?)?.getListCellRendererComponent(JList<Any?>(), item, index, false, false)
    return rendered?.let { textOf(it) }?.takeIf { it.isNotBlank() } ?: item.toString()
  }

  fun comboBoxes(root: Component?): List<JComboBox<*>> = components(root, JComboBox::class.java)

  fun buttons(root: Component?): List<AbstractButton> = components(root, AbstractButton::class.java)

  fun <T : Component> components(root: Component?, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root))
    root is Container -> root.components.flatMap { components(it, type) }
    else -> emptyList()
  }

  private fun plain(text: String?): String =
    (text ?: "").replace(Regex("<[^>]*>"), " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
      .replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
}

/**
 * Only a showing flag, which DialogWrapper sets; the IDE's peer is an abstract class wrapping the
 * real window.
 */
class DialogWrapperPeer {
  var isShowing: Boolean = false
}

object Messages {
  const val YES: Int = 0
  const val NO: Int = 1

  /**
   * Swing's option-pane warning icon, null when no look and feel defines it; the IDE returns its
   * own warning icon.
   */
  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  /**
   * The icon is ignored and the message is a plain label on a DialogWrapper with Yes and No
   * buttons, so any answer but OK gives NO; the IDE's dialog shows the icon.
   */
  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int {
    val dialog = object : DialogWrapper(project, true) {
      init {
        this.title = title
        setOKButtonText("Yes")
        setCancelButtonText("No")
        init()
      }

      override fun createCenterPanel() = JLabel(message)
    }
    return if (dialog.showAndGet()) YES else NO
  }
}

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
  @Suppress("UNCHECKED_CAST")
  var item: E
    get() = selectedItem as E
    set(value) {
      selectedItem = value
    }
}

/**
 * An empty panel; the IDE's DialogPanel also holds apply, reset and isModified callbacks and
 * validation.
 */
open class DialogPanel : JPanel()

/**
 * An enum of names only; in the IDE MessageType is a class whose INFO, WARNING and ERROR constants
 * carry an icon and colours.
 */
enum class MessageType { INFO, WARNING, ERROR }
