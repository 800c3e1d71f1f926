package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * The dialog a guest's request to join shows: the guest's name, what the subclass adds, and Accept / Decline.
 * The content is built on the first show, after the subclass is set up.
 */
abstract class CWMBaseAcceptUserDialog(val project: Project, val userName: String, val clientId: ClientId) : DialogWrapper(project, false) {
  /**
   * Values the subclass's parts share with one another.
   */
  protected val properties: DialogProperties = DialogProperties()

  /** Holds a component of the subclass's under the message. */
  protected val extraComponentWrapper: ComponentWrapper = ComponentWrapper()

  /**
   * init() builds the content through overridable methods, so it waits for the first show, after
   * subclass fields are set.
   */
  private var initialized = false

  init {
    // Only labels are set here; the content is not built yet.
    title = CodeWithMeCommonBundle.message("connection.dialog.title")
    setOKButtonText(CodeWithMeCommonBundle.message("connection.dialog.accept"))
    setCancelButtonText(CodeWithMeCommonBundle.message("connection.dialog.decline"))
  }

  override fun show() {
    if (!initialized) {
      // Set before init() so a second show never builds the content again.
      initialized = true
      init()
    }
    super.show()
  }

  override fun createCenterPanel(): JComponent {
    // 12 px between the icon and the text.
    val panel = JPanel(BorderLayout(12, 0))
    panel.add(JLabel(AllIcons.CodeWithMe.CwmAccess), BorderLayout.WEST)
    panel.add(createRightPane(), BorderLayout.CENTER)
    return panel
  }

  /** The message, then [getExtraComponent], then [extraComponentWrapper]. */
  protected open fun createRightPane(): JComponent {
    val pane = JPanel(MigLayout("ins 0, novisualpadding, wrap 1, fillx"))
    pane.add(JLabel(CodeWithMeCommonBundle.message("connection.dialog.message", userName)))
    getExtraComponent()?.let { pane.add(it) }
    // Added even when empty, so the subclass can fill it later through setContent.
    pane.add(extraComponentWrapper, "growx")
    return pane
  }

  /** Something the subclass shows under the message, if anything. */
  protected open fun getExtraComponent(): JComponent? = null

  /** Called once the dialog is closed, however it was closed. */
  protected open fun onClose() {}

  override fun dispose() {
    // Runs before super.dispose so the subclass still sees the dialog's state.
    onClose()
    super.dispose()
  }
}
