// Stand-in for the IDE's editor markup (com.intellij.openapi.editor.markup): range highlighters with text
// attributes in an editor's markup model; their ranges follow document changes.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, ROUNDED_BOX, STRIKEOUT, BOLD_DOTTED_LINE, BOLD_LINE_UNDERSCORE, SEARCH_MATCH, SLIGHTLY_WIDER_BOX }

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

object HighlighterLayer {
  const val FIRST: Int = 0
  const val CARET_ROW: Int = 1000
  const val SYNTAX: Int = 2000
  const val ADDITIONAL_SYNTAX: Int = 3000
  const val WARNING: Int = 4000
  const val ERROR: Int = 5000
  const val SELECTION: Int = 6000
  const val LAST: Int = 7000
}

open class TextAttributes {
  var foregroundColor: Color? = null
  var backgroundColor: Color? = null
  var effectColor: Color? = null
  var effectType: EffectType? = null
  var fontType: Int = 0
}

interface RangeHighlighter : Disposable {
  val startOffset: Int
  val endOffset: Int
  val layer: Int
  val targetArea: HighlighterTargetArea
  val textAttributes: TextAttributes?
  var errorStripeTooltip: Any?
  val isValid: Boolean
}

interface MarkupModel {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
  fun removeAllHighlighters()
}

class MarkupModelImpl(override val document: Document, parentDisposable: Disposable) : MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighterImpl>()

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        highlighters.forEach { it.shift(event) }
      }
    }, parentDisposable)
  }

  override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter {
    require(startOffset in 0..endOffset && endOffset <= document.textLength) { "Range $startOffset..$endOffset outside 0..${document.textLength}" }
    return RangeHighlighterImpl(startOffset, endOffset, layer, targetArea, textAttributes).also { highlighters.add(it) }
  }

  override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()

  override fun removeAllHighlighters() = highlighters.forEach { it.dispose() }

  private inner class RangeHighlighterImpl(
    override var startOffset: Int,
    override var endOffset: Int,
    override val layer: Int,
    override val targetArea: HighlighterTargetArea,
    override val textAttributes: TextAttributes?,
  ) : RangeHighlighter {
    override var errorStripeTooltip: Any? = null
    override val isValid: Boolean get() = this in highlighters

    fun shift(event: DocumentEvent) {
      fun moved(o: Int): Int = when {
        o <= event.offset -> o
        o >= event.offset + event.oldLength -> o + event.newLength - event.oldLength
        else -> event.offset + event.newLength
      }
      startOffset = moved(startOffset)
      endOffset = moved(endOffset)
    }

    override fun dispose() {
      highlighters.remove(this)
    }

    override fun toString(): String = "RangeHighlighter($startOffset..$endOffset, layer=$layer)"
  }
}
