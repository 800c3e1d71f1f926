// Stand-in for the remote-development editor helpers (com.jetbrains.rd.ide.editor).
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition

fun Editor.calcVirtualDelta(offset: Int, visualPosition: VisualPosition) =
  visualPosition.column - offsetToVisualPosition(offset).column
