/*
 * Builds the host's session popup for the new UI and the permission rows inside it.
 * actionPerformed picks the rows by whether the project already has a join link and shows them
 * below the clicked component. The permissions row and each guest row open nested popups at their
 * own row when CWMNewStartSessionPopup.KEY supplies the parent popup and index. Without it, the
 * permissions row opens a dialog and a guest row opens a popup below the component.
 * PermissionsDialog shares the mode and model conversions defined here.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandlerOldUI
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.permissions.CustomPermissionsDialog
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsDialog
import com.intellij.cwm.plugin.permissions.present
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.PermissionModelData
import java.awt.BorderLayout
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import com.intellij.cwm.plugin.permissions.toMode as modeOf

/**
 * The session popup of the new UI. Before a session it offers to start one and to choose the guests' permissions;
 * during a session it offers to copy the link, the permissions, one row per guest with that guest's actions, and
 * ending the session.
 */
object CWMHostPopupHandlerNewUI {
  fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // A missing join link means no session is running, so the popup offers only starting one and
    // the project permissions.
    val actions = if (BackendJoinLinkManager.getInstance(project).existingJoinLink == null) {
      listOf(StartSessionAction(project), ProjectPermissionsAction(project))
    }
    else {
      val actionManager = ActionManager.getInstance()
      listOf(actionManager.getAction("CopyJoinLinkAction"), ProjectPermissionsAction(project)) + userRows(project) +
      actionManager.getAction("ShutdownCodeWithMeAction")
    }
    // Prefers the context component from the event's data and falls back to the component that
    // received the input event.
    val anchor = e.getData(PlatformDataKeys.CONTEXT_COMPONENT) ?: e.inputEvent?.component
    CWMNewStartSessionPopup(project, e.presentation.text, actions, e.place, e.dataContext).showBelow(anchor)
  }

  fun createCustomComponent(action: AnAction, presentation: Presentation, place: String): JComponent =
    CWMPopupHandlerOldUI.createCustomComponent(action, presentation, place)

  /**
   * The import alias keeps this call from resolving to this member itself, which would recurse.
   */
  fun PermissionModel.toMode(): PermissionsMode = modeOf()

  /** The model of a preset mode, keeping [excludedFiles]; null for Custom, whose levels the user picks. */
  fun PermissionsMode.toModel(excludedFiles: List<Path>): PermissionModel? {
    // Each level is read in turn and the first null returns null at once, so a model is built only
    // when the mode presets all four levels.
    return PermissionModelData(fileAccess ?: return null, terminalAccess ?: return null, runAccess ?: return null,
                               toolWindowAccess ?: return null, excludedFiles)
  }

  /** A list row for the mode, indented by [indent] steps and marked when it is the mode in effect. */
  fun PermissionsMode.present(isSelected: Boolean, indent: Int, isCurrent: Boolean): JComponent {
    val label = JLabel(title, icon, JLabel.LEADING)
    val panel = JPanel(BorderLayout())
    panel.add(label, BorderLayout.CENTER)
    if (isCurrent) {
      panel.add(JLabel(CodeWithMeBackendBundle.message("permissions.mode.current")), BorderLayout.EAST)
    }
    // The left padding grows by 8 pixels per indent step, so rows drawn with indent 1 start 8
    // pixels further in.
    panel.border = BorderFactory.createEmptyBorder(2, 8 * indent, 2, 8)
    // Opaque so the background set below is painted; a color missing from UIManager leaves the
    // default in place.
    panel.isOpaque = true
    UIManager.getColor(if (isSelected) "List.selectionBackground" else "List.background")?.let { panel.background = it }
    UIManager.getColor(if (isSelected) "List.selectionForeground" else "List.foreground")?.let { label.foreground = it }
    // Only preset modes get a tooltip of their levels. Excluded files play no part in it, hence
    // the empty list.
    toModel(emptyList())?.let {
      panel.toolTipText = CodeWithMeBackendBundle.message("permissions.dialog.levels", it.fileAccess.present(), it.terminalAccess.present(),
                                                          it.runAccess.present(), it.toolWindowAccess.present())
    }
    return panel
  }

  private fun userRows(project: Project): List<AnAction> {
    val userManager = UserManager.getInstance(project)
    // The current user is left out, so only other users get a row, in the order of the users map.
    return userManager.users.values.filter { !it.isMe }.map { UserRowAction(userManager, it) }
  }

  private class StartSessionAction(private val project: Project)
    : AnAction(CodeWithMeBackendBundle.message("popup.start.session")), DumbAware {
    /**
     * Visibility and enablement follow the rule of the registered GetJoinLinkAction for the same
     * event.
     */
    override fun update(e: AnActionEvent) = ActionManager.getInstance().getAction("GetJoinLinkAction").update(e)

    override fun actionPerformed(e: AnActionEvent) {
      // The lambda given to createJoinLink shows the notification that the link was copied.
      BackendJoinLinkManager.getInstance(project).createJoinLink(false) {
        UserNotifications.showGreenNotification(project, CWMHostNotifications.DisplayId.GET_JOIN_LINK_COPIED.value,
                                                CodeWithMeBackendBundle.message("notification.join.link.copied"))
      }
    }
  }

  /** The project-wide permissions: a list of modes next to its row, or the dialog when not opened from the popup. */
  private class ProjectPermissionsAction(private val project: Project) : AnAction(
    CodeWithMeBackendBundle.message("action.user.permissions",
                                    CwmSharedPermissionManager.getInstance(project).getProjectPermissionModel(project).toMode().title.trimEnd('…'))
  ), DumbAware {
    /** The registered action's rule, asked as from a popup row: its Go to Action rule hides only the action itself. */
    override fun update(e: AnActionEvent) = ActionManager.getInstance().getAction("ShowPermissionsAction")
      .update(AnActionEvent.createFromDataContext("popup", e.presentation, e.dataContext))

    override fun actionPerformed(e: AnActionEvent) {
      val (parent, index) = e.getData(CWMNewStartSessionPopup.KEY) ?: run {
        PermissionsDialog(project, false).show()
        return
      }
      val manager = CwmSharedPermissionManager.getInstance(project)
      // The model is read once, when the list opens. The list marks its mode, and a preset choice
      // keeps its excluded files.
      val current = manager.getProjectPermissionModel(project)
      val currentMode = current.toMode()
      val step = object : BaseListPopupStep<PermissionsMode>(CodeWithMeBackendBundle.message("permissions.dialog.title"),
                                                             PermissionsMode.entries) {
        override fun getTextFor(value: PermissionsMode): String = value.title

        override fun onChosen(selectedValue: PermissionsMode?, finalChoice: Boolean): PopupStep<*>? {
          if (selectedValue != null) {
            val model = selectedValue.toModel(current.excludedFiles)
            if (model == null) {
              // Custom opens the custom dialog with a null session, which targets the whole
              // project, instead of applying anything.
              CustomPermissionsDialog(project, null).show()
            }
            else {
              manager.applyProjectPermissionModel(project, model)
            }
          }
          // Returned for every pick, including none, so choosing always closes the list.
          return PopupStep.FINAL_CHOICE
        }
      }
      // Rows are drawn by present with one indent step, and the mode in effect when the list
      // opened is marked. The list appears at the screen location of the row that was clicked.
      JBPopupFactory.getInstance().createListPopup(project, step) { _ ->
        ListCellRenderer { _, value, _, isSelected, _ -> value!!.present(isSelected, 1, value == currentMode) }
      }.show(parent.getLocationInList(index))
    }
  }

  private class UserRowAction(private val userManager: UserManager, private val user: RdUserModel) : AnAction(user.name), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
      // The nested popup lists the actions UserManager creates for this user and is titled with
      // the user's name.
      val popup = CWMNewStartSessionPopup(userManager.project, user.name, userManager.createUserActions(user), e.place, e.dataContext)
      // Inside the session popup the nested one opens at this row; run from elsewhere, it opens
      // below the clicked component, as the top popup does.
      val (parent, index) = e.getData(CWMNewStartSessionPopup.KEY) ?: run {
        popup.showBelow(e.getData(PlatformDataKeys.CONTEXT_COMPONENT) ?: e.inputEvent?.component)
        return
      }
      popup.show(parent.getLocationInList(index))
    }
  }
}
