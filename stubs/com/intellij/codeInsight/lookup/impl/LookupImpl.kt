// Stand-in for the IDE's lookup implementation (com.intellij.codeInsight.lookup.impl): a completion list in an
// editor for a client session, and the policy that keeps a lookup from being hidden.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JList

class LookupImpl(val session: ClientProjectSession, override val editor: Editor, arranger: LookupArranger) : Lookup {
  val arranger: LookupArranger = arranger

  val list: JList<LookupElement> = JList()

  var isHidingVetoed: Boolean = false
    internal set

  var isHidingOnChangeVetoed: Boolean = false
    internal set

  override var isShown: Boolean = false
    private set

  private var shownDisposable: Disposable? = null

  private val publisher: LookupManagerListener get() = session.project.messageBus.syncPublisher(LookupManagerListener.TOPIC)

  override val items: List<LookupElement> get() = arranger.arrangeItems(this, false).first

  override val currentItem: LookupElement? get() = list.selectedValue

  fun addItem(item: LookupElement): Boolean {
    arranger.addElement(item)
    return true
  }

  fun setCurrentItem(item: LookupElement?) {
    list.setSelectedValue(item, false)
  }

  fun refreshUi() {
    val (arranged, selected) = arranger.arrangeItems(this, false)
    list.setListData(arranged.toTypedArray())
    list.selectedIndex = selected
  }

  fun showLookup(): Boolean {
    if (isShown) return true
    refreshUi()
    isShown = true
    val old = active.put(editor, this)
    old?.hide()
    val disposable = Disposer.newDisposable("Lookup shown")
    shownDisposable = disposable
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (!isHidingOnChangeVetoed) hideLookup(false)
      }
    }, disposable)
    HeadlessUi.record("lookup", "for ${session.name}: " + items.joinToString(", ") { it.getLookupString() }, this)
    publisher.activeLookupChanged(null, this)
    return true
  }

  fun hideLookup(explicitly: Boolean) {
    if (isHidingVetoed) return
    hide()
  }

  fun hide() {
    if (!isShown) return
    isShown = false
    active.remove(editor, this)
    shownDisposable?.let { Disposer.dispose(it) }
    shownDisposable = null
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
