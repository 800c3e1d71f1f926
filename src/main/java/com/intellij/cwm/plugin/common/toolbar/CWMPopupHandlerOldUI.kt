/*
 * Shows the classic-UI session popup: the children of an action group, followed by one row for
 * each other user. Both kinds of row go into one CWMNewStartSessionPopup. Choosing a user row
 * opens a second popup with that user's actions. That popup is placed at the right edge of the
 * chosen row, using the row index carried under the popup's data key.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import javax.swing.JButton
import javax.swing.JComponent

/**
 * The session popup of the classic UI: the actions of [GROUP_ID], then one row per other user that opens that
 * user's actions.
 */
object CWMPopupHandlerOldUI {
  const val GROUP_ID: String = "CWMHostPopupGroup"

  fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val group = ActionManager.getInstance().getAction(GROUP_ID) as? ActionGroup
    // A missing action, or one that is not a group, gives no group rows; the user rows are still
    // added.
    val actions = group?.getChildren(e)?.toList().orEmpty() + createUserRows(project)
    // The context component comes first, then the input event's component. Without a JComponent
    // anchor, the popup centres on the focused window.
    val anchor = e.getData(PlatformDataKeys.CONTEXT_COMPONENT) ?: e.inputEvent?.component
    CWMNewStartSessionPopup(project, e.presentation.text, actions, e.place, e.dataContext).showBelow(anchor)
  }

  /** A toolbar button that shows [presentation] and performs [action] when pressed. */
  fun createCustomComponent(action: AnAction, presentation: Presentation, place: String): JComponent {
    val button = JButton(presentation.text, presentation.icon)
    button.toolTipText = presentation.description
    button.addActionListener {
      // The data context is read from the button when it is pressed, not when the button is built.
      val event = AnActionEvent.createFromDataContext(place, null, DataManager.getInstance().getDataContext(button))
      ActionUtil.performAction(action, event)
    }
    return button
  }

  private fun createUserRows(project: Project): List<AnAction> {
    val userManager = UserManager.getInstance(project)
    // The local user gets no row.
    return userManager.users.values.filter { !it.isMe }.map { user -> UserRowAction(userManager, user) }
  }

  private class UserRowAction(private val userManager: UserManager, private val user: RdUserModel) : AnAction(user.name), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
      // Without the key, that is when the action is not chosen from a CWMNewStartSessionPopup, the
      // row does nothing.
      val (parent, index) = e.getData(CWMNewStartSessionPopup.KEY) ?: return
      // The outer popup and the row index give the point where the nested popup opens.
      CWMNewStartSessionPopup(parent.project, user.name, userManager.createUserActions(user), e.place, e.dataContext)
        .show(parent.getLocationInList(index))
    }
  }
}
