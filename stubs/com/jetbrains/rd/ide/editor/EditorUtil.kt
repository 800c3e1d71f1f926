// Stand-in for the remote-development editor helpers (com.jetbrains.rd.ide.editor).
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition

/** How many columns the caret at [visualPosition] stands past the column of [offset] (virtual space). */
fun Editor.calcVirtualDelta(offset: Int, visualPosition: VisualPosition): Int =
  visualPosition.column - offsetToVisualPosition(offset).column
