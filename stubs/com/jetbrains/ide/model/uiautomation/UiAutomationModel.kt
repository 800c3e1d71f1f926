// Stand-in for the UI protocol models a guest's IDE shows for the host (com.jetbrains.ide.model.uiautomation).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import javax.swing.Icon

class BeUserAction {
  val click = Signal<Unit>()
}

data class BeEmptyText(
  val text: RichTextModel,
  val secondaryText: RichTextModel? = null,
  val icon: Icon? = null,
  val actions: List<BeUserAction> = emptyList(),
)

enum class BeToolWindowState { Hidden, Visible, Active }

class BePopupMap : ViewableMap<Int, BeAbstractPopup>() {
  fun viewNotNull(lifetime: Lifetime, handler: (Lifetime, Map.Entry<Int, BeAbstractPopup>) -> Unit) = view(lifetime, handler)
}

class UIAutomationInteractionModel {
  val activePopups = BePopupMap()
}

fun IProtocol.getUIAutomationInteractionModel(): UIAutomationInteractionModel = ProtocolExtensions.getOrCreate(this)
