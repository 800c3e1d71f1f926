// Stand-in for the UI protocol models a guest's IDE shows for the host (com.jetbrains.ide.model.uiautomation).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rd.util.reactive.*
import javax.swing.*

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
