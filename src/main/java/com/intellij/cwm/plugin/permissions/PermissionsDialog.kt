/*
 * Shows a combo box of permission modes, preset to the mode of the target's current model, with a
 * label listing the four levels of the selected mode. Changing the selection refreshes the label.
 * OK applies the preset model to the project or to the guest through the shared permission
 * manager, carrying over the current excluded files.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI.toModel
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import java.awt.BorderLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * Chooses the permission mode for the whole project (no session) or for one guest. Choosing Custom closes this dialog
 * and opens the custom permissions dialog for the same target.
 */
class PermissionsDialog private constructor(
  private val project: Project,
  private val session: ClientProjectSession?,
  canBeParent: Boolean,
) : DialogWrapper(project, canBeParent) {
  constructor(project: Project, canBeParent: Boolean) : this(project, null, canBeParent)
  constructor(session: ClientProjectSession, canBeParent: Boolean) : this(session.project, session, canBeParent)

  /**
   * These properties are initialized in textual order before the init block runs, and that block
   * needs all of them, so they must stay above it.
   */
  private val manager = CwmSharedPermissionManager.getInstance(project)
  private val currentModel: PermissionModel =
    if (session == null) manager.getProjectPermissionModel(project) else manager.getClientPermissionModel(session)

  private val modeBox = JComboBox(PermissionsMode.entries.toTypedArray())
  private val levelsLabel = JLabel()

  init {
    modeBox.renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value?.title ?: "") }
    modeBox.selectedItem = currentModel.toMode()
    modeBox.addActionListener { updateLevels() }
    // Fills the label before the panel is built, so the first view already shows the preset
    // levels.
    updateLevels()
    title = if (session == null) CodeWithMeBackendBundle.message("permissions.dialog.title")
    else CodeWithMeBackendBundle.message("permission.popup.title.user", session.name)
    // DialogWrapper.init builds the content through createCenterPanel, so the combo box and the
    // label must be ready before this call.
    init()
  }

  private val selectedMode: PermissionsMode
    get() = modeBox.selectedItem as PermissionsMode

  private fun updateLevels() {
    // Custom has no preset levels, so toModel returns null and the label shows the hint instead.
    val model = selectedMode.toModel(currentModel.excludedFiles)
    levelsLabel.text = if (model == null) CodeWithMeBackendBundle.message("permissions.dialog.custom.hint")
    else CodeWithMeBackendBundle.message("permissions.dialog.levels", model.fileAccess.present(), model.terminalAccess.present(),
                                         model.runAccess.present(), model.toolWindowAccess.present())
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel(BorderLayout(0, 8))
    panel.add(JLabel(CodeWithMeBackendBundle.message("permissions.dialog.mode.label")), BorderLayout.NORTH)
    panel.add(modeBox, BorderLayout.CENTER)
    panel.add(levelsLabel, BorderLayout.SOUTH)
    return panel
  }

  override fun doOKAction() {
    val model = selectedMode.toModel(currentModel.excludedFiles)
    // For Custom nothing is applied here. This dialog closes first, then the custom dialog opens
    // for the same target; a null session means the whole project.
    if (model == null) {
      super.doOKAction()
      CustomPermissionsDialog(project, session).show()
      return
    }
    if (session == null) {
      manager.applyProjectPermissionModel(project, model)
    }
    else {
      manager.applyClientPermissionModel(session, model)
    }
    super.doOKAction()
  }
}
