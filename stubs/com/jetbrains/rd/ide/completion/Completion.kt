// Stand-in for the remote-development completion helpers (com.jetbrains.rd.ide.completion).
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.impl.LookupImpl

/** A lookup shown to one client on behalf of another; hiding it ends the mirrored completion. */
interface LookupWrapper {
  fun hide()
}

/**
 * Wraps a lookup shown in this IDE. [showNow] shows it at once; [arrangerFactory] makes the arranger for each new set
 * of items put into a copy of it.
 */
class LookupImplWrapper(
  val lookup: LookupImpl,
  showNow: Boolean,
  val arrangerFactory: () -> LookupArranger,
) : LookupWrapper {
  init {
    if (showNow) lookup.showLookup()
  }

  override fun hide() = lookup.hide()
}

/** Keeps items in the order they were added. */
open class DummyArranger : LookupArranger() {
  override fun createEmptyCopy(): LookupArranger = DummyArranger()
}

/** Makes the lookup's list ignore the mouse, so its items can't be clicked. */
fun removeMouseListeners(lookup: LookupImpl) {
  val list = lookup.list
  list.mouseListeners.forEach(list::removeMouseListener)
  list.mouseMotionListeners.forEach(list::removeMouseMotionListener)
}
