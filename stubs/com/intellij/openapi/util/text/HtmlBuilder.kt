// Stand-in for the IDE's HTML text builder (com.intellij.openapi.util.text).
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  fun append(text: String): HtmlBuilder = apply {
    html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
  }

  fun br(): HtmlBuilder = apply { html.append("<br/>") }

  override fun toString(): String = html.toString()
}
