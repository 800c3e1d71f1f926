/*
 * Supplies the host-side accept-user dialog by overriding createAcceptUserDialogImpl to build a
 * CWMHostAcceptUserDialog for the given project, user name and client id.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.AcceptUserDialogService
import com.intellij.cwm.plugin.common.ui.CWMBaseAcceptUserDialog
import com.intellij.openapi.project.Project

class HostAcceptUserDialogService : AcceptUserDialogService() {
  override fun createAcceptUserDialogImpl(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog =
    CWMHostAcceptUserDialog(project, userName, clientId)
}
