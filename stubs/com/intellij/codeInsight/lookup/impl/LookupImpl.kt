// Stand-in for the IDE's lookup implementation (com.intellij.codeInsight.lookup.impl): a completion list in an
// editor for a client session, and the policy that keeps a lookup from being hidden.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.HeadlessUi
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JList

class LookupImpl(val session: ClientProjectSession, override val editor: Editor, val arranger: LookupArranger) : Lookup {
  val list: JList<LookupElement> = JList()

  var isHidingVetoed: Boolean = false
    internal set

  var isHidingOnChangeVetoed: Boolean = false
    internal set

  override var isShown: Boolean = false
    private set

  private val publisher: LookupManagerListener get() = session.project.messageBus.syncPublisher(LookupManagerListener.TOPIC)

  override val items: List<LookupElement> get() = arranger.arrangeItems(this, false).first

  override val currentItem: LookupElement? get() = list.selectedValue

  fun addItem(item: LookupElement): Boolean {
    arranger.addElement(item)
    return true
  }

  fun setCurrentItem(item: LookupElement?) = list.setSelectedValue(item, false)

  fun showLookup(): Boolean {
    if (isShown) return true
    val (arranged, selected) = arranger.arrangeItems(this, false)
    list.setListData(arranged.toTypedArray())
    list.selectedIndex = selected
    isShown = true
    active.put(editor, this)?.hide()
    HeadlessUi.record("lookup", "for ${session.name}: " + items.joinToString(", ") { it.getLookupString() }, this)
    publisher.activeLookupChanged(null, this)
    return true
  }

  /**
   * The explicitly argument is ignored here, while the platform's lookup passes it on to its
   * lookup listeners as whether the lookup was cancelled explicitly.
   */
  fun hideLookup(explicitly: Boolean) {
    if (!isHidingVetoed) hide()
  }

  fun hide() {
    if (!isShown) return
    isShown = false
    active.remove(editor, this)
    HeadlessUi.record("lookup closed", "for ${session.name}", this)
    publisher.activeLookupChanged(this, null)
  }

  companion object {
    private val active = ConcurrentHashMap<Editor, LookupImpl>()

    fun getActiveLookup(editor: Editor?): LookupImpl? = editor?.let { active[it] }
  }
}

object LookupImplVetoPolicy {
  @JvmStatic
  fun forceVetoHiding(lookup: LookupImpl) {
    lookup.isHidingVetoed = true
  }

  @JvmStatic
  fun forceVetoHidingOnChange(lookup: LookupImpl) {
    lookup.isHidingOnChangeVetoed = true
  }
}
