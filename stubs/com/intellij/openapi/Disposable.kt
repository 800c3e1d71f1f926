// Stand-in for the IDE's Disposable (com.intellij.openapi): something released through the Disposer tree.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
