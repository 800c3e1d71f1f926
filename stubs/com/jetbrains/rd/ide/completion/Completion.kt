// Stand-in for the remote-development completion helpers (com.jetbrains.rd.ide.completion).
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.impl.LookupImpl

fun interface LookupWrapper {
  fun hide()
}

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

open class DummyArranger : LookupArranger() {
  override fun createEmptyCopy(): LookupArranger = DummyArranger()
}

fun removeMouseListeners(lookup: LookupImpl) {
  val list = lookup.list
  list.mouseListeners.forEach(list::removeMouseListener)
  list.mouseMotionListeners.forEach(list::removeMouseMotionListener)
}
