// Stand-in for the IDE's completion lookup API (com.intellij.codeInsight.lookup): lookup items, their
// arrangement, and the active lookup of an editor with its listener topic.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

interface Lookup {
  val editor: Editor
  val isShown: Boolean
  val items: List<LookupElement>
  val currentItem: LookupElement?
}

abstract class LookupElement {
  abstract fun getLookupString(): String

  override fun toString(): String = getLookupString()
}

abstract class LookupArranger {
  private val items = CopyOnWriteArrayList<LookupElement>()

  open fun addElement(item: LookupElement) {
    items.add(item)
  }

  /**
   * Gives the items in the order they were added, selecting index 0, or -1 when empty; this method
   * is abstract in the IDE.
   */
  open fun arrangeItems(lookup: Lookup, onExplicitAction: Boolean): Pair<List<LookupElement>, Int> =
    items.toList() to if (items.isEmpty()) -1 else 0

  abstract fun createEmptyCopy(): LookupArranger
}

interface LookupManagerListener : EventListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    val TOPIC: Topic<LookupManagerListener> = Topic(LookupManagerListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

abstract class LookupManager {
  companion object {
    @JvmStatic
    fun getActiveLookup(editor: Editor?): Lookup? = LookupImpl.getActiveLookup(editor)
  }
}
