// Stand-in for the remote-development popup helpers (com.jetbrains.rd.ui.bindable.popup).
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.codeWithMe.*
import com.intellij.openapi.client.*
import com.intellij.openapi.project.*
import com.intellij.ui.popup.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.*
import java.util.*
import javax.swing.*

object PopupUtils {
  fun showPopup(model: BeAbstractPopup, project: Project, lifetime: Lifetime, markAsReflected: Boolean, session: ClientAppSession) {
    if (lifetime.isNotAlive) return
    val list = JList(Vector(model.items))
    val popup = AbstractPopup(project, list, model.title.value)
    model.items.change.advise(lifetime) { list.setListData(Vector(model.items)) }
    model.selectedIndex.advise(lifetime) { list.selectedIndex = it ?: -1 }
    lifetime.onTermination { popup.cancel() }
    ClientId.withExplicitClientId(session.clientId) { popup.showInFocusCenter() }
  }
}
