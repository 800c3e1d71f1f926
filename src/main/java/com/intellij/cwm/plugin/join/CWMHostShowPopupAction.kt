/*
 * Host toolbar action for the session popup. Both the click and the custom toolbar component go to
 * either the new-UI or the old-UI handler, chosen by a shared flag that is read at each call.
 * During update the action is hidden and disabled when the feature is unavailable; otherwise the
 * base update runs.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandlerOldUI
import com.intellij.cwm.plugin.common.toolbar.CWMShowPopupAction
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service

import javax.swing.JComponent

internal class CWMHostShowPopupAction : CWMShowPopupAction() {
  override fun getText(): String = CodeWithMeBackendBundle.message("action.CWMHostShowPopupAction.text")
  override fun getDescription(): String = CodeWithMeBackendBundle.message("action.CWMHostShowPopupAction.description")

  private val settingsService = service<CodeWithMeSystemSettings>()

  override fun actionPerformed(e: AnActionEvent) {
    if (CWMPopupHandler.showNewStartSessionPopup)
      CWMHostPopupHandlerNewUI.actionPerformed(e)
    else
      CWMPopupHandlerOldUI.actionPerformed(e)
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // The base component is created but not returned; the handler chosen below supplies the
    // component that is actually shown.
    super.createCustomComponent(presentation, place)
    return if (CWMPopupHandler.showNewStartSessionPopup)
      CWMHostPopupHandlerNewUI.createCustomComponent(this, presentation, place)
    else
      CWMPopupHandlerOldUI.createCustomComponent(this, presentation, place)
  }

  override fun doUpdate(e: AnActionEvent) {
    if (CodeWithMeAvailabilityService.isAvailable()) {
      super.doUpdate(e)
    }
    else {
      // Setting enabled-and-visible to false removes the action from the toolbar, not just greys
      // it out.
      e.presentation.isEnabledAndVisible = false
    }
  }
}
