package com.intellij.cwm.plugin.common.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A panel holding one component that can be replaced.
 */
class ComponentWrapper : JPanel(BorderLayout()) {
  init {
    // Transparent so the parent's background shows where the content does not cover it.
    isOpaque = false
  }

  fun setContent(content: JComponent?) {
    // A null content leaves the panel empty.
    removeAll()
    if (content != null) add(content, BorderLayout.CENTER)
    // Needed to relayout and redraw after the children change while shown.
    revalidate()
    repaint()
  }
}
