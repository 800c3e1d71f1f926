/*
 * The dialog is built only through Builder: createBuilder starts one, the with-methods replace its
 * defaults, and build hands every value to the private constructor. The init block then sets the
 * title and button texts and calls DialogWrapper's init(), which builds the content from header
 * and message. A button's own action runs after DialogWrapper has done its usual closing work for
 * that button.
 */
package com.intellij.cwm.plugin.common.ui

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * A message dialog with an optional bold header and two buttons, each running its own action: OK runs the ok action,
 * Cancel (or closing the dialog) the cancel action.
 */
class CWMDefaultDialog private constructor(
  project: Project,
  title: String,
  private val message: String,
  private val header: String?,
  private val okAction: () -> Unit,
  okText: String,
  private val cancelAction: () -> Unit,
  cancelText: String,
) : DialogWrapper(project, true) {
  companion object {
    fun createBuilder(project: Project, title: String, message: String): Builder = Builder(project, title, message)
  }

  /**
   * The constructor is internal, so code outside this module gets a Builder only from
   * createBuilder.
   */
  class Builder internal constructor(private val project: Project, private val title: String, private val message: String) {
    private var header: String? = null
    /**
     * By default both actions do nothing and both buttons carry the platform's common OK and
     * Cancel labels, so a dialog built without withOk or withCancel just closes.
     */
    private var okAction: () -> Unit = {}
    private var okText: String = CommonBundle.message("button.ok")
    private var cancelAction: () -> Unit = {}
    private var cancelText: String = CommonBundle.message("button.cancel")

    /**
     * apply returns this same builder, so calls chain; calling a with-method again overwrites the
     * earlier value.
     */
    fun withHeader(header: String): Builder = apply { this.header = header }

    fun withOk(action: () -> Unit, okText: String): Builder = apply {
      okAction = action
      this.okText = okText
    }

    fun withCancel(action: () -> Unit, cancelText: String): Builder = apply {
      cancelAction = action
      this.cancelText = cancelText
    }

    fun build(): CWMDefaultDialog = CWMDefaultDialog(project, title, message, header, okAction, okText, cancelAction, cancelText)
  }

  init {
    this.title = title
    setOKButtonText(okText)
    setCancelButtonText(cancelText)
    // Constructor properties such as header and message are assigned before this block runs, so
    // createCenterPanel, which init() calls, already sees them.
    init()
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel(MigLayout("ins 0, novisualpadding, wrap 1"))
    // Without a header only the message label is added.
    if (header != null) {
      panel.add(JLabel(header).apply { font = font.deriveFont(java.awt.Font.BOLD) })
    }
    panel.add(JLabel(message))
    return panel
  }

  override fun doOKAction() {
    // super runs first, so okAction runs after DialogWrapper has handled closing the dialog.
    super.doOKAction()
    okAction()
  }

  override fun doCancelAction() {
    // The same order holds for cancel: the dialog's own cancel handling comes first, then
    // cancelAction.
    super.doCancelAction()
    cancelAction()
  }
}
