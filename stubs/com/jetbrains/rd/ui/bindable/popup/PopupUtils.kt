// Stand-in for the remote-development popup helpers (com.jetbrains.rd.ui.bindable.popup).
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.Vector
import javax.swing.JList

object PopupUtils {
  fun showPopup(model: BeAbstractPopup, project: Project, lifetime: Lifetime, markAsReflected: Boolean, session: ClientAppSession) {
    if (lifetime.isNotAlive) return
    val list = JList(Vector(model.items))
    val popup = AbstractPopup(project, list, model.title.value)
    popup.setReflected(markAsReflected)
    model.items.change.advise(lifetime) { list.setListData(Vector(model.items)) }
    model.selectedIndex.advise(lifetime) { list.selectedIndex = it ?: -1 }
    lifetime.onTermination { popup.cancel() }
    ClientId.withExplicitClientId(session.clientId) { popup.showInFocusCenter() }
  }
}
