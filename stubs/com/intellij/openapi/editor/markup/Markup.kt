// Stand-in for the IDE's editor markup (com.intellij.openapi.editor.markup): range highlighters with text
// attributes in an editor's markup model.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.Disposable
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

enum class EffectType { LINE_UNDERSCORE, BOXED }

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

object HighlighterLayer {
  const val SELECTION: Int = 6000
  const val LAST: Int = 7000
}

class TextAttributes {
  var backgroundColor: Color? = null
  var effectColor: Color? = null
  var effectType: EffectType? = null
}

class RangeHighlighter internal constructor(
  private val model: MarkupModel,
  val startOffset: Int,
  val endOffset: Int,
  val layer: Int,
  val textAttributes: TextAttributes?,
) : Disposable {
  var errorStripeTooltip: Any? = null

  override fun dispose() {
    model.highlighters.remove(this)
  }
}

class MarkupModel {
  internal val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: List<RangeHighlighter> get() = highlighters.toList()

  /**
   * The target area is ignored, so LINES_IN_RANGE covers just the given offsets, unlike the IDE,
   * which then extends the highlighting over whole lines.
   */
  fun addRangeHighlighter(
    startOffset: Int,
    endOffset: Int,
    layer: Int,
    textAttributes: TextAttributes?,
    targetArea: HighlighterTargetArea,
  ): RangeHighlighter = RangeHighlighter(this, startOffset, endOffset, layer, textAttributes).also { highlighters.add(it) }
}
