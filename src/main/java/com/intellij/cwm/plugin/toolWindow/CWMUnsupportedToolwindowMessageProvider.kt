/*
 * Supplies the empty-state text shown in place of an unsupported tool window: a single rich string
 * from the backend bundle for guest sessions, and null for every other session.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.toolWindow.UnsupportedToolwindowMessageProvider

class CWMUnsupportedToolwindowMessageProvider : UnsupportedToolwindowMessageProvider {
  override fun getUnsupportedToolwindowMessage(session: ClientProjectSession): BeEmptyText? {
    if (!session.isGuest) return null
    return BeEmptyText(RichTextModel(listOf((RichStringModel(SplitBackendBundle.message("toolwindow.message.not.implemented.label"))))))
  }
}
