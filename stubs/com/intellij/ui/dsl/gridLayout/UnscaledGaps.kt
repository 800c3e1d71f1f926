// Stand-in for the IDE's UI layout gaps (com.intellij.ui.dsl.gridLayout).
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0)
