// Stand-in for the UI protocol models a guest's IDE shows for the host (com.jetbrains.ide.model.uiautomation).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.ProtocolExtensions
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import javax.swing.Icon

class BeUserAction {
  val click: ISignal<Unit> = Signal()
}

/** What a client shows in place of a component it can't show. */
data class BeEmptyText(
  val text: RichTextModel,
  val secondaryText: RichTextModel? = null,
  val icon: Icon? = null,
  val actions: List<BeUserAction> = emptyList(),
)

enum class BeToolWindowState { Hidden, Visible, Active }

/** Popups a client shows now, by popup id. */
class BePopupMap : ViewableMap<Int, BeAbstractPopup>() {
  /** Gives each shown popup a lifetime that ends when it is closed or [lifetime] ends. */
  fun viewNotNull(lifetime: Lifetime, handler: (Lifetime, Map.Entry<Int, BeAbstractPopup>) -> Unit) = view(lifetime, handler)
}

class UIAutomationInteractionModel {
  val activePopups: BePopupMap = BePopupMap()
}

fun IProtocol.getUIAutomationInteractionModel(): UIAutomationInteractionModel =
  ProtocolExtensions.getOrCreate(this, UIAutomationInteractionModel::class.java)
