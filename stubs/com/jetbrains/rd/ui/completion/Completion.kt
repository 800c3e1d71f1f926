// Stand-in for the remote-development completion UI helpers (com.jetbrains.rd.ui.completion).
package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.jetbrains.rd.ide.completion.DummyArranger

class SelectionAwareDummyArranger : DummyArranger() {
  override fun arrangeItems(lookup: Lookup, onExplicitAction: Boolean): Pair<List<LookupElement>, Int> {
    val (items, defaultIndex) = super.arrangeItems(lookup, onExplicitAction)
    return items to (items.indexOf(lookup.currentItem).takeIf { it >= 0 } ?: defaultIndex)
  }

  override fun createEmptyCopy(): LookupArranger = SelectionAwareDummyArranger()
}
