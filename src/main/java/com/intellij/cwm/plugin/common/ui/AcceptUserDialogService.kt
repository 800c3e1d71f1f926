package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Asks the local user whether a guest may join.
 */
abstract class AcceptUserDialogService {
  companion object {
    /**
     * One instance for the application.
     */
    fun getInstance(): AcceptUserDialogService = service()
  }

  /** A new dialog for the guest [userName] with [clientId] asking to join [project]. */
  protected abstract fun createAcceptUserDialogImpl(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog

  /** Shows the dialog for the guest and returns true when the local user lets the guest in. */
  fun showAcceptUserDialog(project: Project, userName: String, clientId: ClientId): Boolean {
    // A new dialog for every request, so no state carries over from an earlier guest.
    val dialog = createAcceptUserDialogImpl(project, userName, clientId)
    dialog.show()
    // show() returns once the dialog is closed, so isOK holds the local user's choice.
    return dialog.isOK
  }
}
