/*
 * Builds two host-side actions for one guest in a shared session: one removes the guest, the other
 * views or changes that guest's permissions. The kick action disconnects the guest's client
 * session with a "kicked by host" reason. The permissions action opens a modal dialog when the new
 * start-session popup is off. Otherwise it shows a list popup of permission modes, placed relative
 * to a component taken from the event's data context. Both actions run update on a background
 * thread and drop their icons under the new UI.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.users.getSession
import com.intellij.cwm.plugin.join.CwmSessionManager
import com.intellij.cwm.plugin.permissions.CustomPermissionsDialog
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsDialog
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI.present
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI.toMode
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI.toModel
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ClosableByLeftArrow
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import javax.swing.JComponent
import javax.swing.ListCellRenderer

internal fun createKickAction(user: RdUserModel): AnAction =
  object : AnAction({ CodeWithMeCommonBundle.message("action.user.kick") }, AllIcons.CodeWithMe.CwmKick), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      // Without a project there is no session manager to ask, so the click does nothing.
      val project = e.project ?: return
      val sessionManager = CwmSessionManager.getInstance(project)
      // The user's session is cast to ClientSession before disconnecting, and the reason carries
      // the fixed text "Removed by host".
      sessionManager.disconnectClient(user.getSession() as ClientSession,
                                      GuestTerminationReasonsData(GuestTerminationReason.KICKED_BY_HOST, "Removed by host"))
    }

    override fun update(e: AnActionEvent) {
      // The new UI shows these actions without icons
      e.presentation.icon = if (ExperimentalUI.isNewUI()) null else templatePresentation.icon
    }
  }

internal fun createPermissionsAction(project: Project, session: ClientProjectSession): AnAction {
  // Reads the permission model fresh on each call, so the label never shows a stale mode.
  fun getUserPermissions() =
    CwmSharedPermissionManager.getInstance(project).getClientPermissionModel(session).toMode()

  return object : AnAction(
    {
      // The label is built from a lambda, so it is recomputed on each render; a mode title ending
      // in "…" shows without it.
      CodeWithMeBackendBundle.message("action.user.permissions", getUserPermissions().title.trimEnd('…'))
    },
    AllIcons.CodeWithMe.CwmPermissions), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      if (!CWMPopupHandler.showNewStartSessionPopup) {
        val dialog = PermissionsDialog(session, false)
        dialog.show()
        return
      }

      // Looks up an anchor in order: the start-session popup key, then the context component, then
      // the input event's source; with none of these the popup is not shown.
      val component =
        e.getData(CWMNewStartSessionPopup.KEY) ?: e.getData(PlatformDataKeys.CONTEXT_COMPONENT) ?: e.inputEvent?.component as? JComponent
        ?: return
      // This one snapshot sets both the excluded files kept by a new model and which entry is
      // drawn as current.
      val currentPermissions = CwmSharedPermissionManager.getInstance(project).getClientPermissionModel(session)
      JBPopupFactory.getInstance().createListPopup(
        project,
        object : BaseListPopupStep<PermissionsMode>(
          CodeWithMeBackendBundle.message("permission.popup.title.user", session.name),
          PermissionsMode.entries
        ), ClosableByLeftArrow {
          override fun onChosen(selectedValue: PermissionsMode?, finalChoice: Boolean): PopupStep<*>? {
            val model = selectedValue?.toModel(currentPermissions.excludedFiles)
            // A null model, from no selection or a mode that toModel maps to null, opens the
            // custom dialog and then runs the CWMHostShowPopupAction action with the same event.
            if (model == null) {
              CustomPermissionsDialog(project, session).show()
              ActionManager.getInstance().getAction("CWMHostShowPopupAction").actionPerformed(e)
            }
            else {
              // A preset mode is applied at once, with the snapshot's excluded files carried over.
              CwmSharedPermissionManager.getInstance(project).applyClientPermissionModel(session, model)
            }
            return super.onChosen(selectedValue, finalChoice)
          }
        }, { renderer ->
          ListCellRenderer { _, value, _, isSelected, _ ->
            @Suppress("KotlinConstantConditions")
            value!!.present(isSelected, 1, value == currentPermissions.toMode())
          }
        }).let {
        // A Pair is read as (parent popup, row index) and anchors the popup at that row; a plain
        // component anchors it below. Any other value, or a part that fails its cast, shows
        // nothing.
        when (component) {
          is Pair<*, *> -> {
            val parentPopup = component.first as? CWMNewStartSessionPopup ?: return@let
            val actionIndex = component.second as? Int ?: return@let
            // A popup shown for a component that is not on screen would have no valid location, so
            // that case is skipped.
            if (!parentPopup.component.isShowing) return@let
            it.show(parentPopup.getLocationInList(actionIndex))
          }
          is JComponent -> {
            if (!component.isShowing) return@let
            it.show(RelativePoint.getSouthOf(component))
          }
        }
      }
    }

    // Same icon rule as the kick action.
    override fun update(e: AnActionEvent) {
      // The new UI shows these actions without icons
      e.presentation.icon = if (ExperimentalUI.isNewUI()) null else templatePresentation.icon
    }
  }
}
