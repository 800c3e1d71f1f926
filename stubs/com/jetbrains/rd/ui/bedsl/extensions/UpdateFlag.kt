// Stand-in for the UI DSL's re-entrancy flag helpers (com.jetbrains.rd.ui.bedsl.extensions).
package com.jetbrains.rd.ui.bedsl.extensions

class UpdateFlag {
  var happening = false
    internal set
}

fun <T> UpdateFlag.execute(block: () -> T): T {
  val before = happening
  happening = true
  try {
    return block()
  }
  finally {
    happening = before
  }
}
