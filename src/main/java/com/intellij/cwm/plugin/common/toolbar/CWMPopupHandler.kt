package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ui.ExperimentalUI

/**
 * Decides which session popup is shown. The value is read again on each access.
 */
object CWMPopupHandler {
  /** The new start-session popup belongs to the new UI; the classic UI keeps the old popup. */
  val showNewStartSessionPopup: Boolean
    get() = ExperimentalUI.isNewUI()
}
