// Stand-in for the IDE's relative screen point (com.intellij.ui.awt): a point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

class RelativePoint(val component: Component, val point: Point) {
  companion object {
    @JvmStatic
    fun getSouthOf(component: JComponent): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height))
  }
}
