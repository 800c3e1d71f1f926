// Stand-in for the IDE's Kotlin UI DSL (com.intellij.ui.dsl.builder): panel { row { cell(...) } } builds real
// Swing panels (rows laid out by MigLayout), so the built components and their values can be read.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

const val DEFAULT_COMMENT_WIDTH: Int = 70

@DslMarker
annotation class LayoutDslMarker

fun panel(init: Panel.() -> Unit): DialogPanel {
  val component = DialogPanel()
  Panel(component).init()
  return component
}

@LayoutDslMarker
class Panel internal constructor(val component: JPanel) {
  init {
    component.layout = MigLayout("ins 0, gap 0, wrap 1, fillx", "[grow, fill]")
  }

  private fun newRow(): Row = Row(JPanel(MigLayout("ins 0, gap 0"))).also { component.add(it.component) }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = newRow()
    if (label != null) row.label(label)
    row.init()
    return row
  }

  fun twoColumnsRow(column1: (Row.() -> Unit)?, column2: (Row.() -> Unit)? = null): Row {
    val row = newRow()
    for (column in listOf(column1, column2)) {
      val cell = Row(JPanel(MigLayout("ins 0, gap 0")))
      column?.invoke(cell)
      row.component.add(cell.component, "sgx columns, growx")
    }
    return row
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = DialogPanel()
    component.add(nested)
    return Panel(nested).apply(init)
  }
}

@LayoutDslMarker
class Row internal constructor(val component: JPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(component, this.component)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun comment(comment: String, maxLineLength: Int = DEFAULT_COMMENT_WIDTH): Cell<JEditorPane> {
    val html = if (comment.contains('<') || maxLineLength <= 0) comment else wrap(comment, maxLineLength).joinToString("<br>")
    val pane = JEditorPane("text/html", "<html><body>$html</body></html>").apply {
      isEditable = false
      isOpaque = false
    }
    return cell(pane)
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = DialogPanel()
    cell(nested)
    return Panel(nested).apply(init)
  }

  private fun wrap(text: String, maxLineLength: Int): List<String> {
    val lines = mutableListOf<String>()
    var line = StringBuilder()
    for (word in text.split(' ').filter { it.isNotEmpty() }) {
      if (line.isNotEmpty() && line.length + 1 + word.length > maxLineLength) {
        lines += line.toString()
        line = StringBuilder()
      }
      if (line.isNotEmpty()) line.append(' ')
      line.append(word)
    }
    if (line.isNotEmpty()) lines += line.toString()
    return lines
  }
}

class Cell<out T : JComponent> internal constructor(val component: T, private val container: JPanel) {
  private var gaps: UnscaledGaps = UnscaledGaps.EMPTY
  private var widthGroup: String? = null

  fun widthGroup(group: String): Cell<T> {
    widthGroup = group
    updateConstraints()
    return this
  }

  fun customize(customGaps: UnscaledGaps): Cell<T> {
    gaps = customGaps
    updateConstraints()
    return this
  }

  private fun updateConstraints() {
    val constraints = "gaptop ${gaps.top}, gapleft ${gaps.left}, gapbottom ${gaps.bottom}, gapright ${gaps.right}" +
                      (widthGroup?.let { ", sgx $it" } ?: "")
    (container.layout as MigLayout).setComponentConstraints(component, constraints)
  }
}
