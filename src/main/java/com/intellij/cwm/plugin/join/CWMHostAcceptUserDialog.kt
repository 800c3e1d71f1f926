/*
 * Host-side dialog that asks whether to admit a joining user, shows the project's current guest
 * permission mode, and blocks acceptance while the concurrent guest limit is reached. Each show
 * opens a fresh lifetime from a sequential chain and, for that lifetime, subscribes to permission
 * changes and to the user list; onClose ends that lifetime, so the listeners live only while the
 * dialog is open. Limit checks switch the OK action and a warning banner in the right pane
 * together. Permission updates rewrite the label, the icon and one tooltip they share.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.ui.CWMBaseAcceptUserDialog
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsDialog
import com.intellij.cwm.plugin.permissions.present
import com.intellij.cwm.plugin.permissions.toMode
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.getApplication
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

internal class CWMHostAcceptUserDialog(project: Project, userName: String, clientId: ClientId) : CWMBaseAcceptUserDialog(project, userName, clientId) {
  private val manager = CwmSharedPermissionManager.getInstance(project)
  private val permissionLabel = JLabel()
  private val permissionIcon = JLabel()
  /**
   * next() ends the previous lifetime before handing out a new one, so showing the dialog again
   * never stacks a second set of listeners.
   */
  private var lifetimes = SequentialLifetimes(project.lifetime)

  private val isUserCantJoin = properties.property(false)
  private val userCantJoin = JPanel(MigLayout("novisualpadding, ins 2 5 2 5, gap 0, fillx")).apply {
    add(JLabel(CodeWithMeBackendBundle.message("connection.dialog.limit.reached")).apply {
      icon = AllIcons.General.Warning
    }, "growx")

    add(HyperlinkLabel(CodeWithMeBackendBundle.message("license.upgrade")).apply {
      setHyperlinkTarget(CodeWithMeCommonBundle.message("license.buy.link"))
    })

    background = JBUI.CurrentTheme.Validator.warningBackgroundColor()
    border = RoundedLineBorder(JBUI.CurrentTheme.Validator.warningBorderColor(), 1, 0, 4, null)

    isVisible = isUserCantJoin.get()
    // Repacks the dialog whenever the banner is shown or hidden, so the window size follows the
    // extra row.
    isUserCantJoin.afterChange {
      isVisible = it
      pack()
    }
  }

  /**
   * Cached flag that lets setLimited skip repeated values; it starts false, which matches the
   * enabled OK button and the hidden banner.
   */
  private var limited = false

  init {
    isResizable = false
  }

  private fun setLimited(limited: Boolean) {
    if (limited == this.limited) return
    this.limited = limited
    setOKActionEnabled(!limited)
    isUserCantJoin.set(limited)
  }

  override fun show() {
    val def = lifetimes.next()
    manager.addListener(def.lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        updatePermissions()
      }
    })
    UserManager.getInstance(project).users.advise(def) {
      // The limit check is deferred through invokeLater, which keeps the OK button and banner
      // changes on the UI thread.
      getApplication().invokeLater {
        checkLimits()
      }
    }
    // Computes the initial state before super.show, so the dialog opens with the right OK state,
    // banner visibility and permission text.
    checkLimits()
    updatePermissions()
    super.show()
  }

  private fun checkLimits() {
    // For example, once the limit is reached this passes true: OK is disabled and the banner
    // appears; a later false reverses both.
    setLimited(CwmSessionManager.getInstance(project).isAtConcurrentGuestLimit(project))
  }

  override fun onClose() {
    lifetimes.terminateCurrent()
  }

  private fun updatePermissions() {
    val model = manager.getProjectPermissionModel(project)
    val mode = model.toMode()
    permissionLabel.text = mode.title
    permissionIcon.icon = mode.icon

    val tooltip = HtmlBuilder()
      .append(CodeWithMeCommonBundle.message("connection.dialog.change.permissions.tooltip.files", present(model.fileAccess)))
      .br()
      .append(CodeWithMeCommonBundle.message("connection.dialog.change.permissions.tooltip.terminal", present(model.terminalAccess)))
      .br()
      .append(CodeWithMeCommonBundle.message("connection.dialog.change.permissions.tooltip.run.debug", present(model.runAccess)))
      .br()
      .append(CodeWithMeCommonBundle.message("connection.dialog.change.permissions.tooltip.other.toolwindows", present(model.toolWindowAccess)))
      .toString()

    permissionLabel.toolTipText = tooltip
    permissionIcon.toolTipText = tooltip
  }

  override fun createRightPane(): JComponent {
    // Places the warning banner in the extra component slot before the base class builds the right
    // pane.
    extraComponentWrapper.setContent(userCantJoin)
    return super.createRightPane()
  }

  override fun getExtraComponent(): JComponent {
    val extraComponent = JPanel(MigLayout("ins 0, novisualpadding, gap 2"))
    extraComponent.add(JLabel(CodeWithMeCommonBundle.message("connection.dialog.permissions.message")))
    extraComponent.add(permissionIcon)
    extraComponent.add(permissionLabel, "gapafter 3")
    // The link to the permissions dialog is added only when the old start-session popup is in use.
    if (!CWMPopupHandler.showNewStartSessionPopup) {
      extraComponent.add(HyperlinkLabel(CodeWithMeCommonBundle
                                          .message("connection.dialog.change.permissions")).apply { addHyperlinkListener { PermissionsDialog(project, false).show() } })
    }
    return extraComponent
  }
}
