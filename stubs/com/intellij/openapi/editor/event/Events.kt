// Stand-in for the IDE's editor events (com.intellij.openapi.editor.event): caret and selection listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import java.util.EventListener

/**
 * This carries no old or new position, unlike the IDE's CaretEvent.
 */
class CaretEvent(val caret: Caret)

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
  fun caretAdded(event: CaretEvent) {}
  fun caretRemoved(event: CaretEvent) {}
}

class SelectionEvent(val caret: Caret)

fun interface SelectionListener : EventListener {
  fun selectionChanged(e: SelectionEvent)
}
