// Stand-in for the IDE's relative screen point (com.intellij.ui.awt): a point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

class RelativePoint {
  val component: Component?
  val point: Point

  constructor(component: Component, point: Point) {
    this.component = component
    this.point = point
  }

  constructor(screenPoint: Point) {
    component = null
    point = screenPoint
  }

  override fun toString(): String = "RelativePoint(${point.x}, ${point.y}${component?.let { " of ${it.javaClass.simpleName}" } ?: ""})"

  companion object {
    @JvmStatic
    fun getSouthOf(component: JComponent): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height))

    @JvmStatic
    fun getSouthWestOf(component: JComponent): RelativePoint = RelativePoint(component, Point(0, component.height))

    @JvmStatic
    fun getNorthWestOf(component: JComponent): RelativePoint = RelativePoint(component, Point(0, 0))

    @JvmStatic
    fun getCenterOf(component: JComponent): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
  }
}
