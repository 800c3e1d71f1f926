/*
 * Lets the user pick file, terminal, run and tool-window access levels, either for the whole
 * project when no client session is given or for one client session otherwise. Each combo box
 * lists only the enum levels whose ordinal does not exceed the matching level in the manager's
 * maximum possible model, which is read once when the dialog is built. The constructor sets
 * renderers, preselects the current levels and then calls init() to build the layout. Pressing the
 * OK button wraps the four selections in a PermissionModel and hands it to the manager before the
 * dialog closes.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.nio.file.Path
import java.util.EnumSet
import javax.swing.Action
import javax.swing.JLabel
import javax.swing.ListCellRenderer

internal class CustomPermissionsDialog(private val project: Project, private val session: ClientProjectSession?) : DialogWrapper(project, true) {
  /**
   * Must stay above the box fields: Kotlin initializes properties in declaration order, and the
   * box models' filters read this value.
   */
  private val maximumAllowedModel: PermissionModel = CwmSharedPermissionManager.getInstance(project).getMaximumPossiblePermissionModel()

  // Each box offers only the levels up to the maximum allowed one
  private val fileAccessBox: ComboBox<FileAccessLevel> = ComboBox(object : EnumComboBoxModel<FileAccessLevel>(FileAccessLevel::class.java) {
    override fun createEnumSet(en: Class<FileAccessLevel>): EnumSet<FileAccessLevel> {
      // Keeps constants whose ordinal is at most the maximum one; with a maximum ordinal of 1,
      // only ordinals 0 and 1 survive. filter yields a List, so the result is copied into a fresh
      // EnumSet to match the return type.
      val values = super.createEnumSet(en).filter { e -> e.ordinal <= maximumAllowedModel.fileAccess.ordinal }.toSet()
      return EnumSet.noneOf(FileAccessLevel::class.java).apply { addAll(values) }
    }
  })
  private val terminalAccessBox: ComboBox<TerminalAccessLevel> = ComboBox(object : EnumComboBoxModel<TerminalAccessLevel>(
    TerminalAccessLevel::class.java) {
    override fun createEnumSet(en: Class<TerminalAccessLevel>): EnumSet<TerminalAccessLevel> {
      val values = super.createEnumSet(en).filter { e -> e.ordinal <= maximumAllowedModel.terminalAccess.ordinal }.toSet()
      return EnumSet.noneOf(TerminalAccessLevel::class.java).apply { addAll(values) }
    }
  })
  private val runAccessBox: ComboBox<RunAccessLevel> = ComboBox(object : EnumComboBoxModel<RunAccessLevel>(RunAccessLevel::class.java) {
    override fun createEnumSet(en: Class<RunAccessLevel>): EnumSet<RunAccessLevel> {
      val values = super.createEnumSet(en).filter { e -> e.ordinal <= maximumAllowedModel.runAccess.ordinal }.toSet()
      return EnumSet.noneOf(RunAccessLevel::class.java).apply { addAll(values) }
    }
  })

  private val toolWindowAccessBox: ComboBox<ToolWindowAccessLevel> = ComboBox(object : EnumComboBoxModel<ToolWindowAccessLevel>(
    ToolWindowAccessLevel::class.java) {
    override fun createEnumSet(en: Class<ToolWindowAccessLevel>): EnumSet<ToolWindowAccessLevel> {
      val values = super.createEnumSet(en).filter { e -> e.ordinal <= maximumAllowedModel.toolWindowAccess.ordinal }.toSet()
      return EnumSet.noneOf(ToolWindowAccessLevel::class.java).apply { addAll(values) }
    }
  })

  init {
    // Each box shows the text from present() instead of the enum name; the value is asserted
    // non-null here.
    fileAccessBox.renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value!!.present()) }
    terminalAccessBox.renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value!!.present()) }
    runAccessBox.renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value!!.present()) }
    toolWindowAccessBox.renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value!!.present()) }

    // Reads the project-wide or per-client model, matching the target that applyPermissions will
    // later write to.
    val currentModel = getCurrentPermissionModel()
    fileAccessBox.item = currentModel.fileAccess
    terminalAccessBox.item = currentModel.terminalAccess
    runAccessBox.item = currentModel.runAccess
    toolWindowAccessBox.item = currentModel.toolWindowAccess

    title = CodeWithMeBackendBundle.message("custom.permission.dialog.title")
    // DialogWrapper builds its content through createCenterPanel during init(), so this comes
    // after the boxes, renderers and title are ready.
    init()
  }

  /**
   * A null session means the choices apply to the whole project; otherwise they apply only to that
   * client session.
   */
  private fun applyPermissions(permissionModel: PermissionModel) {
    if (session == null) {
      CwmSharedPermissionManager.getInstance(project).applyProjectPermissionModel(project, permissionModel)
    }
    else {
      CwmSharedPermissionManager.getInstance(project).applyClientPermissionModel(session, permissionModel)
    }
  }

  private fun getCurrentPermissionModel(): PermissionModel {
    val cwmSharedPermissionManager = CwmSharedPermissionManager.getInstance(project)
    return if (session == null) {
      cwmSharedPermissionManager.getProjectPermissionModel(project)
    }
    else {
      cwmSharedPermissionManager.getClientPermissionModel(session)
    }
  }


  /**
   * Builds four two-column rows, each with a label on the left and a box on the right. Every box
   * and the tool-window comment join WIDTH_GROUP, so they all get the same width. The gaps are
   * unscaled values.
   */
  override fun createCenterPanel(): DialogPanel {
    return panel {
      val rightGap = 15
      val topGap = 16
      val leftGap = 10
      panel {
        twoColumnsRow({label(CodeWithMeBackendBundle.message("permission.dialog.file.access.label")).customize(UnscaledGaps(top = topGap,
                                                                                                                            left = leftGap))},
                      {cell(fileAccessBox).widthGroup(WIDTH_GROUP).customize(UnscaledGaps(top = topGap, right = rightGap))})


        twoColumnsRow({label(CodeWithMeBackendBundle.message("permission.dialog.terminal.access.label")).customize(UnscaledGaps(top = topGap,
                                                                                                                                left = leftGap))},
                      {panel {
                        row {
                          cell(terminalAccessBox).widthGroup(WIDTH_GROUP).customize(UnscaledGaps(top = topGap, right = rightGap))
                        }
                      }})
        twoColumnsRow({label(CodeWithMeBackendBundle.message("permission.dialog.run.access.label")).customize(UnscaledGaps(top = topGap,
                                                                                                                           left = leftGap))},
                      {cell(runAccessBox).widthGroup(WIDTH_GROUP).customize(UnscaledGaps(top = topGap, right = rightGap))})
        twoColumnsRow({label(CodeWithMeBackendBundle.message("permission.dialog.toolWindow.access.label")).customize(UnscaledGaps(top = topGap,
                                                                                                                                   left = leftGap
        ))}, {
                        panel {
                          row {
                            cell(toolWindowAccessBox).widthGroup(WIDTH_GROUP).customize(UnscaledGaps(top = topGap, right = rightGap))
                          }
                          row {
                            // Below the tool-window box, shows the supported tool windows as a
                            // comment with a maximum line length of 30, plus a small top gap and a
                            // larger bottom gap.
                            comment(BackendToolWindowModeProvider.supportedToolWindowsList, 30).widthGroup(WIDTH_GROUP).customize(
                              UnscaledGaps(top = 5, bottom = 20, right = rightGap))
                          }
                        }
                      })
      }
    }
  }

  override fun getOKAction(): Action {
    // Keeps the standard OK action and only renames its button label.
    return super.getOKAction().apply { putValue(Action.NAME, CodeWithMeBackendBundle.message("custom.permission.dialog.apply")) }
  }

  override fun doOKAction() {
    // The getters read the boxes and the manager each time they are called, not at creation, so
    // they report whatever is selected when the manager queries them.
    val resultPermissionModel = object : PermissionModel {
      // Excluded files are not edited here and are taken from the current model, so applying keeps
      // them as they were.
      override fun getExcludedFiles(): List<Path> = getCurrentPermissionModel().excludedFiles
      override fun getFileAccess(): FileAccessLevel = fileAccessBox.item
      override fun getTerminalAccess(): TerminalAccessLevel = terminalAccessBox.item
      override fun getRunAccess(): RunAccessLevel = runAccessBox.item
      override fun getToolWindowAccess(): ToolWindowAccessLevel = toolWindowAccessBox.item
    }
    // Applies before super.doOKAction() closes the dialog, while the boxes still hold the user's
    // selection.
    applyPermissions(resultPermissionModel)
    super.doOKAction()
  }


  companion object {
    /**
     * Shared key that ties all the box cells and the comment to one common width.
     */
    const val WIDTH_GROUP: String = "CustomPermissionsDialogWidthGroup"
  }
}
