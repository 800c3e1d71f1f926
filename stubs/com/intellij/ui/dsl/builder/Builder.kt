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

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel internal constructor(val component: JPanel) {
  init {
    component.layout = MigLayout("ins 0, gap 0, wrap 1, fillx", "[grow, fill]")
  }

  fun row(init: Row.() -> Unit): Row = Row(this.component).apply(init)

  fun twoColumnsRow(column1: Row.() -> Unit, column2: Row.() -> Unit): Row =
    Row(this.component).apply { listOf(column1, column2).forEach { Row(component).apply(it) } }

  fun panel(init: Panel.() -> Unit): Panel = Panel(DialogPanel().also { component.add(it) }).apply(init)
}

class Row internal constructor(parent: JPanel) {
  val component: JPanel = JPanel(MigLayout("ins 0, gap 0")).also { parent.add(it) }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component.also { this.component.add(it) })

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /**
   * maxLineLength is ignored, so the comment is not wrapped as the IDE's DSL would wrap it.
   */
  fun comment(comment: String, maxLineLength: Int): Cell<JEditorPane> =
    cell(JEditorPane("text/html", "<html><body>$comment</body></html>").apply { isEditable = false })

  fun panel(init: Panel.() -> Unit): Panel = Panel(cell(DialogPanel()).component).apply(init)
}

class Cell<out T : JComponent> internal constructor(val component: T) {
  /**
   * widthGroup and customize change nothing here, unlike the IDE's DSL, where cells of one width
   * group share a width and customize sets the cell's gaps.
   */
  fun widthGroup(group: String): Cell<T> = this

  fun customize(customGaps: UnscaledGaps): Cell<T> = this
}
